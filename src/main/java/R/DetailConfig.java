/*
 * Holds one detail entry and converts it between a UISmartDetailModel, a fixed 1108-byte image and
 * a checksummed image. applyModel and toModel map to and from the UI model. toBytes writes the
 * fields in a fixed order, and parse reads them back in that same order after checking a 16-bit
 * byte sum. toBytesWithChecksum appends two random bytes and the sum, so its output is what parse
 * accepts. scanData stays 1024 bytes and name 64 bytes, since the writer and the reader both use
 * those sizes.
 */
package R;

import animation.cache.DataReader;
import app.codec.ByteUtil;
import com.fk189.fkshow.model.UISmartDetailModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

public class DetailConfig implements Serializable {
    public int index; // 下标
    public int width; // 宽度
    public int height; // 高度
    public int scanNum; // 扫描数
    public int param1; // 参数1
    public int uiHeight; // UI高度
    public int dummy1; // 预留
    public int dummy2; // 预留
    public int dummy3; // 预留
    public byte[] scanData; // 扫描数据
    public byte[] name; // 名称

    public DetailConfig(){
        index = 0;
        width = 0;
        height = 0;
        scanNum = 0;
        param1 = 0;
        uiHeight = 0;
        dummy1 = 0;
        dummy2 = 0;
        dummy3 = 0;

        scanData = new byte[1024];
        name = new byte[64];
    }
    /**
     * Adds the bytes as unsigned values and keeps the low 16 bits after each add; nSize is clamped
     * to the array length. Example: bytes 0xFF, 0x02 give 0x0101 = 257.
     */
    private int checksum(byte[] pByte, int nSize){
        int nCheckSum = 0;
        if(nSize > pByte.length) nSize = pByte.length;
        for(int i = 0; i < nSize; i++){
            nCheckSum += (((int)pByte[i]) & 0xFF);
            nCheckSum &= 0xFFFF;
        }
        return nCheckSum;
    }

    /**
     * nLen must be at least 2 and within pByte. On a checksum mismatch no field changes and false
     * is returned; if a read fails partway, the fields already read keep their new values and
     * false is returned.
     */
    public boolean parse(byte[] pByte, int nLen){
        // 末尾两字节为校验和(低字节在前)
        int nCheckSum = checksum(pByte, nLen - 2);
        // Example: last two bytes 0x34, 0x12 give 0x1234.
        int nValue = (((int)pByte[nLen - 1]) << 8) & 0xFFFF;
        nValue |= pByte[nLen - 2] & 0xFF;

        boolean bResult = false;

        if(nCheckSum == nValue){
            ByteArrayInputStream stream = null;
            DataReader reader = null;
            try{
                stream = new ByteArrayInputStream(pByte, 0, nLen);
                reader = new DataReader(stream);

                // Reads in exactly the order toBytes writes: 4-byte index, four single bytes, two
                // shorts, two ints, 1024 scan bytes, 64 name bytes, 1108 bytes in all.
                index = reader.readInt();

                width = reader.readUnsignedByte();
                height = reader.readUnsignedByte();
                scanNum = reader.readUnsignedByte();
                param1 = reader.readUnsignedByte();

                uiHeight = reader.readUnsignedShort();
                dummy1 = reader.readUnsignedShort();

                dummy2 = reader.readInt();
                dummy3 = reader.readInt();

                reader.read(scanData, 0, 1024);

                reader.read(name, 0, 64);

                bResult = true;
            }catch (Exception ex){
            }
            if(reader != null){
                try{
                    reader.close();
                }catch (Exception ex){
                }
            }
            if(stream != null){
                try{
                    stream.close();
                }catch (Exception ex){
                }
            }
        }
        return bResult;
    }

    public void applyModel(UISmartDetailModel model, int nIndex){
        index = nIndex;
        width = model.Width;
        height = model.Height;
        scanNum = model.ScanNum;
        param1 = model.Param1;
        uiHeight = model.UiHeight;
        dummy1 = model.Dummy1;
        dummy2 = model.Dummy2;
        dummy3 = model.Dummy3;

        // Cleared first so a shorter list leaves trailing zeros; entries that fail to parse stay
        // 0, and values keep only their low 8 bits, so "300" becomes 44.
        Arrays.fill(scanData, (byte)0);
        String[] list = model.ScanData.split(",");
        int nCount = list.length;
        if(nCount > 1024){
            nCount = 1024;
        }
        for(int i = 0; i < nCount; i++){
            try{
                int nValue = Integer.parseInt(list[i]);
                scanData[i] = (byte)(nValue & 0xFF);
            }catch (Exception ex){
            }
        }

        // The name is stored as UTF-8, cut to 64 bytes and zero-padded.
        Arrays.fill(name, (byte)0);
        if(model.Name != null && !model.Name.isEmpty()){
            try{
                byte[] ab = model.Name.getBytes("UTF-8");
                nCount = ab.length;
                if(nCount > 64){
                    nCount = 64;
                }
                System.arraycopy(ab, 0, name, 0, nCount);
            }catch (Exception ex){
            }
        }
    }

    /**
     * Fields wider than their slot are truncated: width, height, scanNum and param1 to 8 bits,
     * uiHeight and dummy1 to 16 bits.
     */
    public byte[] toBytes(){
        ByteArrayOutputStream stream = null;
        byte[] ab = null;

        try{
            // A capacity of 4 + 1104 matches the 1108 bytes written below.
            stream = new ByteArrayOutputStream(1 * 4 + 1104);

            stream.write(ByteUtil.intToBytes(index));

            stream.write((byte)(width & 0xFF));
            stream.write((byte)(height & 0xFF));
            stream.write((byte)(scanNum & 0xFF));
            stream.write((byte)(param1 & 0xFF));

            stream.write(ByteUtil.shortToBytes((short)uiHeight));
            stream.write(ByteUtil.shortToBytes((short)dummy1));

            stream.write(ByteUtil.intToBytes(dummy2));
            stream.write(ByteUtil.intToBytes(dummy3));

            stream.write(scanData);
            stream.write(name);

        }catch (Exception ex){
        }
        if(stream != null){
            try{
                ab = stream.toByteArray();
                stream.close();
            }catch (Exception ex){
            }
        }
        return ab;
    }

    public byte[] toBytesWithChecksum(){
        byte[] ab = toBytes();
        // The sum covers the data and the random bytes, so 1108 data bytes become a 1112-byte
        // image whose sum spans its first 1110 bytes.
        byte[] abNew = new byte[ab.length + 4];
        Arrays.fill(abNew, (byte)0);
        System.arraycopy(ab, 0, abNew, 0, ab.length);
        Random random = new Random(System.currentTimeMillis());

        // 追加两字节随机数和两字节校验和(低字节在前)
        int nValue = random.nextInt();
        abNew[ab.length] = (byte)(nValue & 0xFF);
        abNew[ab.length + 1] = (byte)((nValue >> 8) & 0xFF);
        nValue = checksum(abNew, abNew.length - 2);
        abNew[abNew.length - 2] = (byte)(nValue & 0xFF);
        abNew[abNew.length - 1] = (byte)((nValue >> 8) & 0xFF);
        return abNew;
    }

    /**
     * index is not copied to the model; applyModel takes it as a separate argument.
     */
    public UISmartDetailModel toModel(){
        UISmartDetailModel model = new UISmartDetailModel();
        model.Width = width;
        model.Height = height;
        model.ScanNum = scanNum;
        model.Param1 = param1;
        model.UiHeight = uiHeight;
        model.Dummy1 = dummy1;
        model.Dummy2 = dummy2;
        model.Dummy3 = dummy3;

        String strData = "";
        // Always yields 1024 comma-separated unsigned decimal values, so byte 0xFF appears as 255.
        for(int i = 0; i < scanData.length; i++){
            int nValue = scanData[i] & 0xFF;
            strData += String.valueOf(nValue);
            if(i != (scanData.length - 1)){
                strData += ",";
            }
        }
        model.ScanData = strData;

        try{
            model.Name = new String(name, "UTF-8");
            // trim also drops the trailing NUL padding, since those characters sort below space.
            model.Name = model.Name.trim();
        }catch (Exception ex){
        }
        // Falls back to width*height, such as "64*32", when the stored name is blank.
        if(model.Name == null || model.Name.isEmpty()){
            model.Name = "" + model.Width + "*" + model.Height;
        }

        return model;
    }

}
