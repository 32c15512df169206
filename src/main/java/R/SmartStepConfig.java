/*
 * Converts a UISmartStepModel into a control block that serializes to a fixed byte image,
 * alongside a separate timing block. load runs apply, which first resets the control block and
 * then sets its fields and bit flags from the model, so nothing from an earlier load survives.
 * Timing is not touched by load. TimingConfig and ControlConfig are inner classes, so they are
 * created through the owning SmartStepConfig.
 */
package R;

import app.codec.ByteUtil;
import app.util.StringUtils;
import com.fk189.fkshow.model.UISmartStepModel;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class SmartStepConfig implements Serializable {
    public TimingConfig timing = new TimingConfig();
    public ControlConfig control = new ControlConfig();

    public class TimingConfig implements Serializable{
        public int delay;
        public int period;
        public int repeat;
        public int mode;

        /**
         * Writes 12 bytes: delay, then period and repeat cut to 16 bits, then mode.
         */
        public byte[] toBytes(){
            ByteArrayOutputStream stream = null;
            byte[] ab = null;

            try{
                stream = new ByteArrayOutputStream(12);

                stream.write(ByteUtil.intToBytes(delay));
                stream.write(ByteUtil.shortToBytes((short)period));
                stream.write(ByteUtil.shortToBytes((short)repeat));
                stream.write(ByteUtil.intToBytes(mode));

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
    }

    public class ControlConfig implements Serializable{
        public int moduleWidth; // 模组宽度
        public int controlRow; // 控制行数
        public int rowsPerBreak; // 每断行数
        public int flags; // 数据极性 OE极性 显示类型 ChangeRG 标志位
        public int extra1;
        public int icType; // IC类型
        public int rowDecodeFlags; // 断行标志 行译码模式
        public int nullDoc; // NullDoc
        public int[] params; // 参数

        public ControlConfig(){
            params = new int[32];
        }

        /**
         * flags bits: 0 is data polarity, 1 is OE polarity, 2-3 are display type, 4-6 are ChangeRG
         * and 7 is the change flag; each setter replaces only its own bits.
         */
        public void setDataPolarity(boolean bValue){
            flags = bValue ? (flags | 0x01)  : (flags & ~(0x01));
        }
        public void setOEPolarity(boolean bValue){
            flags = bValue ? (flags | 0x02)  : (flags & ~(0x02));
        }
        public void setDisplayType(int nValue){
            // Example: nValue 2 clears bits 2-3 and sets 0x08; higher bits of nValue are dropped.
            flags = ((nValue & 0x03) << 2) | (flags & ~(0x0C));
        }
        public void setChangeRG(int nValue){
            // Example: nValue 5 puts 0x50 into bits 4-6.
            flags = ((nValue & 0x07) << 4) | (flags & ~(0x70));
        }

        public void setChangeFlag(boolean bValue){
            flags = bValue ? (flags | 0x80)  : (flags & ~(0x80));
        }

        /**
         * rowDecodeFlags: bit 0 is the break flag, and bits 1-7 hold the row decode mode.
         */
        public void setBreakFlag(boolean bValue){
            rowDecodeFlags = bValue ? (rowDecodeFlags | 0x01)  : (rowDecodeFlags & ~(0x01));
        }

        public void setRowDecode(int nValue){
            // Example: nValue 1 gives 0x02 in bits 1-7 and keeps bit 0.
            rowDecodeFlags = ((nValue & 0x7F) << 1) | (rowDecodeFlags & ~(0xFE));
        }

        public void setIcType(int nValue){
            icType = nValue;
        }

        /**
         * Indexes at or past the array length are ignored, which drops default parameters beyond
         * 32.
         */
        public void setParam(int nIndex, int nValue){
            if(params != null && nIndex < params.length){
                params[nIndex] = nValue;
            }
        }

        /**
         * Zeroes every field and parameter but keeps the 32-entry params array.
         */
        public void reset(){
            moduleWidth = 0;
            controlRow = 0;
            rowsPerBreak = 0;
            flags = 0;
            rowDecodeFlags = 0;
            extra1 = 0;
            icType = 0;
            nullDoc = 0;

            if(params != null){
                for(int i = 0; i < params.length; i++){
                    params[i] = 0;
                }
            }
        }

        /**
         * Layout of 144 bytes: three single bytes, then flags, extra1 and icType as 16-bit values,
         * then rowDecodeFlags, nullDoc, six zero bytes and 32 four-byte parameters.
         */
        public byte[] toBytes(){
            ByteArrayOutputStream stream = null;
            byte[] ab = null;

            try{
                stream = new ByteArrayOutputStream(32 * 4 + 12 + 4);

                stream.write(moduleWidth & 0xFF);
                stream.write(controlRow & 0xFF);
                stream.write(rowsPerBreak & 0xFF);

                stream.write(flags & 0xFF);
                stream.write(ByteUtil.shortToBytes((short)extra1));
                stream.write(ByteUtil.shortToBytes((short)icType));

                stream.write(rowDecodeFlags & 0xFF);
                stream.write(nullDoc & 0xFF);
                stream.write(ByteUtil.shortToBytes((short)0));

                stream.write(ByteUtil.intToBytes(0));

                // Keeps the block at exactly 32 parameters whatever the array length.
                int nCount = params.length;
                if(nCount > 32)nCount = 32;

                for(int i = 0; i < nCount; i++){
                    stream.write(ByteUtil.intToBytes(params[i]));
                }

                // 不足32个参数时补0
                nCount = 32 - nCount;
                for(int i = 0; i < nCount; i++){
                    stream.write(ByteUtil.intToBytes(0));
                }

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

    }

    /**
     * ModuleWidth, ControlRow and NullDoc are later written as single bytes, so only their low 8
     * bits reach the image.
     */
    private void apply(UISmartStepModel model){
        control.reset();

        control.moduleWidth = model.ModuleWidth;
        control.controlRow = model.ControlRow;
        // Example: ControlRow 16 and BreakRow 4 give 4; a BreakRow of 0 throws ArithmeticException
        // out of load.
        control.rowsPerBreak = model.ControlRow / model.BreakRow;
        control.setDataPolarity(model.DataPolarity == 0 ? false : true);
        control.setOEPolarity(model.OEPolarity == 0 ? false : true);
        // The stored display type is 2 minus the model value, so model 0 becomes 2 and model 2
        // becomes 0.
        control.setDisplayType(2 - model.DisplayType);
        control.setChangeRG(model.ChangeRG);
        control.setIcType(model.ICType);

        // The break flag stays clear unless row decode mode is 1 and BreakRow equals
        // SelectBreakRow; mode 1 also sets the change flag.
        control.setBreakFlag(false);

        if(model.RowDecode == 1){
            if(model.BreakRow == model.SelectBreakRow){
                control.setBreakFlag(true);
            }
            control.setChangeFlag(true);
        }

        control.nullDoc = model.NullDoc;
        // RowDecode keeps its low 7 bits in bits 1-7, leaving the break flag set above intact.
        control.setRowDecode(model.RowDecode);

        if(model.IcTypeModel != null){
            // Default parameters are a comma-separated list parsed as long and cast to int, so
            // "4294967295" is stored as -1; a non-numeric entry throws NumberFormatException out
            // of load, leaving control partly set.
            String strDefParam = model.IcTypeModel.getDefaultParam();
            if(!StringUtils.isEmpty(strDefParam)) {
                String[] list = strDefParam.split(",");
                for (int i = 0; i < list.length; i++) {
                    long nValue = Long.parseLong(list[i]);
                    control.setParam(i, (int) nValue);
                }
            }
        }
    }

    public void load(UISmartStepModel model){
        apply(model);
    }

}
