package R;

import java.io.Serializable;

/**
 * The card's server settings. The first group is what the app sends, the second what a type 9
 * reply carries in its info block (flagLow/flagHigh = server/domain select, code = port,
 * valueA/valueB = server/DNS address, label = domain, extraA = cycle, extra labels = company and
 * device id).
 */
public class Info implements Serializable {
    public boolean enabled;
    public int reserved1;
    public int reserved2;
    public boolean serverSelect;
    public boolean domainSelect;
    public int serverIp;
    public String serverDomainName = "";
    public int dnsServerIp;
    public int serverPort;
    public int serverCycle;
    public String companyId = "";
    public String deviceId = "";

    public boolean flagLow;
    public boolean flagHigh;
    public int kind;
    public int code;
    public int valueA;
    public int valueB;
    public String label = "";
    public boolean extended;
    public int extraA;
    public int extraB;
    public String extraLabel1 = "";
    public String extraLabel2 = "";
}
