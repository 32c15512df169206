package app.util;

import com.fk189.fkshow.R;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Trata funcionalidades de identificação da rede WiFi e validação de conectividade.
 */
public abstract class NetworkUtils {

    /**
     * Obtém o nome da rede WiFi (SSID) a partir do contexto.
     * @param context Contexto da aplicação
     * @return SSID da rede WiFi
     */
    private static String findWifiSsid(Context context) {
        String ssid = "";
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            int netID = wm.getConnectionInfo().getNetworkId();
            List<WifiConfiguration> nets = wm.getConfiguredNetworks();
            if (nets == null) return ssid;
            for (WifiConfiguration net: nets) {
                if (net.networkId == netID) {
                    ssid = net.SSID.replace("\"", "");
                    break;
                }
            }
        }
        return ssid;
    }

    /**
     * Obtém o SSID da rede WiFi. <br><br>
     * Requer a permissão "android.permission.ACCESS_WIFI_STATE".
     *
     * @param context Contexto
     * @return SSID da rede WiFi
     */
    public static String getCurrentSsid(Context context) {
        String ssid;
        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        // Não conectado à rede
        if (netInfo == null || !netInfo.isAvailable()) return "";
        // Não conectado à WiFi
        if (netInfo.getType() != ConnectivityManager.TYPE_WIFI ) return "";

        // Conexão à rede WiFi
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ssid = wifiInfo.getSSID().replace("\"", "");

        // Nada identificado por padrão... Tenta encontrar na lista de configurações do usuário
        if (StringUtils.isEmpty(ssid) || ssid.toLowerCase().contains("unknown ssid")) {
            ssid = findWifiSsid(context);
        }

        // Retorna o SSID encontrado
        return ssid;
    }

    /**
     * Verifica se o aparelho está conectado em uma rede WiFi.
     * @param context Contexto da aplicação
     * @return Verdadeiro
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    public static String getConnectedWifiName(Context context) {
        return getCurrentSsid(context);
    }

    /**
     * The hint shown over the program editor: empty while a WiFi network is connected, else a
     * reminder that sending needs the card's WiFi.
     */
    public static String getTip(Context context) {
        return getCurrentSsid(context).isEmpty() ? context.getString(R.string.network_tip_no_wifi) : "";
    }
}
