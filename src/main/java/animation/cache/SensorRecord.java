/*
 * Stores a sensor display partition as bytes, restores it, and builds or reloads the cached image
 * frames used to animate it. buildIdBytes appends to the base partition bytes a counted list of
 * packed flag ints, followed by unit, text and content font blocks. getDataFlag reads them back in
 * that same order, decoding the flags and blocks into the fields below. checkFrames copies those
 * fields onto the view's SensorModel and writes each preview frame as a .png and a .cah file under
 * the partition's Bitmap folder. applyLayout later loads frames from those .cah files, or rebuilds
 * them from the .png files when the model requests re-creation or any cache file is missing.
 */
package animation.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.codec.ByteUtil;
import app.display.PartitionRenderer;
import app.display.SensorView;
import app.error.AbortException;
import app.util.FileUtils;
import app.util.StringUtils;

import com.fk189.fkshow.model.SensorModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 传感器分区数据类
 */
public abstract class SensorRecord extends PartitionData
{
	/**
	 * Sensor partitions report no bound overrun: this returns 0 whatever renderer is passed.
	 */
	@Override
	public int exceedsBounds(PartitionRenderer part){return 0;};

	public SensorRecord()
	{
	}

	/**
	 * Packed flag ints read back by getDataFlag, in the order buildFlags produced them; stays null
	 * when the stored count is zero or less.
	 */
	int[] offsets = null;
		
	/**
	 * 转入数据库时，将分区对象转为内存字节对象
	 */
	@Override
	protected byte[] buildIdBytes(PartitionRenderer part)
	{
		byte[] bytes=null;
		ByteArrayOutputStream os=null;
		try
		{
			// A renderer that is not a SensorView fails this cast before the stream exists, so the
			// method returns null.
			SensorView view= (SensorView)part;
							
			// Layout is the base bytes, a 4-byte flag count, each flag as 4 bytes, then the unit,
			// text and content blocks; getDataFlag reads them in the same order, so reordering
			// either side breaks loading.
			byte[] partIdBytes = super.buildIdBytes(part);
			int[] flags = buildFlags(view);
			byte[] unitBytes = buildUnitBytes(view);
			byte[] textBytes = buildTextBytes(view);
			byte[] valueBytes = buildContentBytes(view);
			
			// With the four flags buildFlags returns, len is 4 + 4*4 = 20 bytes; count only
			// presizes the stream.
			int len = 4+flags.length*4; //int 为 4字节
			int count = partIdBytes.length+len+unitBytes.length+textBytes.length+valueBytes.length;
			os = new ByteArrayOutputStream(count);
			os.write(partIdBytes); 
			os.write(ByteUtil.intToBytes(flags.length)); //write length first
			
	       	for(int i=0; i<flags.length; i++)
	       		os.write(ByteUtil.intToBytes(flags[i]));
	
	        os.write(unitBytes);
	        os.write(textBytes);
	        os.write(valueBytes);
		}
		catch(Exception ex){}
		
		// Exceptions above are swallowed: null is returned if the failure came before the stream
		// was created, otherwise the bytes written up to that point.
		if(os!=null)
		{
			try
			{
				bytes = os.toByteArray();
				os.close();
			}
			catch (Exception ex)
			{			
			}
		}
		
		return bytes;
	}

	/**
	 * Bits 16 to 31 of flags[0], as decoded by applyFlags.
	 */
	int extraValue=0;
	boolean enabledFlag = false;  //启用标志
	boolean textSelect = false;  //是否包含文本
	boolean multiSelect = false;  //是否非单排显示
	int textX=0,textY=0, contentX=0,contentY=0;  //以图片左上角为坐标原点，指定文本所在的位置
	int  integerLength=0, decimalLength=0; //有效整数、小数长度
	int errorType=0, errorValue=0;  //误差类型、误差值
		
	/**
	 * Unit, text and content font fields are filled by readUnitBlock, readTextBlock and
	 * readContentBlock, and copied onto the SensorModel by the apply methods that checkFrames
	 * calls.
	 */
	String unitText="";  //单位文本
	int unitType=0;  //单位类型
	int unitFontColor=Color.RED; //单位 字体颜色
	String unitFontName = ""; 
	int unitFontSize=0;  //单位 字体大小
	/**
	 * Style fields use bit 1 for bold, 2 for italic and 4 for underline.
	 */
	int unitFontStyle=0;  //单位 字体样式
	
	String textValue = ""; // 文本内容
	int textFontColor = Color.RED; //文本 字体 颜色
	String textFontName = ""; 
	int textFontSize = 0; //文本 字体 大小
	int textFontStyle = 0;  //文本 字体样式
	
	int contentFontColor = Color.RED; //内容 字体颜色
	String contentFontName = ""; 
	int contentFontSize = 0; //内容 字体大小
	int contentFontStyle = 0;  //内容 字体样式

	/**
	 * 生成排版动画对象
	 * 
	 * 缓存文件齐全且无需重新生成时，直接加载缓存；否则删除旧缓存并重新生成。
	 */
	@Override 
    protected boolean applyLayout(PartitionRenderer part, EffectBlock layout, int effectId, int mirror, int frameNo) 
	{
		boolean result = false;
		// Marks that old .cah files were already deleted, so a failure from then on also removes
		// any partially written cache.
		boolean rebuilding = false;  //是否已进入重新生成阶段
		String partDir = part.getPartitionDir();

		try
		{
			SensorView view= (SensorView)part;

			//判断是否已存在缓存文件？
			boolean reCreate=true;
			// The cache is reused only when the model does not request re-creation and every
			// expected .cah file exists; with text shown, 0.cah, 1.cah and 2.cah must all be
			// present.
			if(!part.getPartitionModel().getReCreate())
			{
				reCreate=false;
				if(!hasCachedFrames(view)) reCreate=true;
			}

			if(!reCreate)
			{
				//已存在缓存文件，直接创建
				this.configureRender(view,layout,effectId);
				// frameNo is passed as the last argument, which buildCahFrames stores as the page
				// index.
				layout.pages =this.buildCahFrames(partDir,view, layout, effectId,frameNo);
				return true;
			} 

			rebuilding = true;
		
			//如果：存在缓存文件，则删除
			FileUtils.deleteFilesWithSuffix(new File(partDir+File.separator+"Bitmap"), ".cah");		

			//创建缓存文件
			this.configureRender(view,layout,effectId);
			layout.pages =this.buildFrames(partDir,view, layout, effectId,frameNo);
			result = true;
		}
		catch(RenderAbortException ex)
		{
			// Abort exceptions are rethrown to the caller after any half-built cache is cleared.
			if(rebuilding)
			{		
				FileUtils.deleteFilesWithSuffix(new File(partDir+File.separator+"Bitmap"), ".cah");
			}
			throw ex;
		}
		catch(AbortException ex)
		{
			if(rebuilding)
			{		
				FileUtils.deleteFilesWithSuffix(new File(partDir+File.separator+"Bitmap"), ".cah");
			}
			throw ex;
		}	
		catch(Exception ex)
		{
			// Other failures are printed and the method returns false instead of propagating.
			if(rebuilding)
			{		
				FileUtils.deleteFilesWithSuffix(new File(partDir+File.separator+"Bitmap"), ".cah");
			}
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 由图片文件生成帧，并保存为缓存文件
	 */
	private BitmapPage[] buildFrames(String partDir,SensorView img, EffectBlock layout, int frameIndx, int mirror) 
	{
		// Always returns a single page; with no frame indices it has count 0 and no bitmaps.
		BitmapPage[] pages  ;

		// Each index maps to <index>.png as input and <index>.cah as output.
		LinkedList list = listFrameIndices(img);
		if(list.size()>0)
		{
			pages = new BitmapPage[1];
			pages[0] = new BitmapPage();
			pages[0].index = mirror;
			pages[0].count = list.size();

			for (int i = 0; i < list.size(); i++)
			{
				notifyListener();

				Integer value = (Integer) list.get(i);
					
  			    // The second number is mirror+i, so with mirror 5 the three frames receive 5, 6
  			    // and 7.
  			    EffectFrame bitmap = loadBitmapFile(partDir+File.separator+"Bitmap"+File.separator+value+".png", frameIndx, mirror+i) ;

				pages[0].bitmaps.add(bitmap);		
				// Frame 0 is shifted right by a fifteenth of its width before save is called;
				// width 150 gives x 10, and integer division makes any width under 15 give 0.
				if(value==0) bitmap.x = bitmap.width/15;
				bitmap.save(partDir+File.separator+"Bitmap"+File.separator+value+".cah");
			}
		}
		else
		{
			pages = new BitmapPage[1];
			pages[0] = new BitmapPage();
			pages[0].index = mirror;
			pages[0].count = 0;
		}
		
		return pages;
	}

	/**
	 * 由缓存文件加载帧
	 */
	private BitmapPage[] buildCahFrames(String partDir,SensorView img, EffectBlock layout, int frameIndx, int mirror) 
	{
		BitmapPage[] pages  ;

		LinkedList list = listFrameIndices(img);
		if(list.size()>0)
		{
			pages = new BitmapPage[1];
			pages[0] = new BitmapPage();
			pages[0].index = mirror;
			pages[0].count = list.size();

			for (int i = 0; i < list.size(); i++)
			{
				notifyListener();

				// Frames come only from the .cah files; no .png is read and no x shift is applied
				// here.
				int value = (Integer) list.get(i);
					
				EffectFrame bitmap = new EffectFrame();
				bitmap.load( partDir+File.separator+"Bitmap"+File.separator+value+".cah");
				pages[0].bitmaps.add(bitmap);		
			}
		}
		else
		{
			pages = new BitmapPage[1];
			pages[0] = new BitmapPage();
			pages[0].index = mirror;
			pages[0].count = 0;
		}
		
		return pages;
	}

	/**
	 * 检测缓存文件是否存在
	 */
	private boolean hasCachedFrames(SensorView view)
	{
		boolean result = false;
		
		LinkedList list = listFrameIndices(view);
		
		String folderDir = view.getPartitionDir()+File.separator+"Bitmap"+File.separator;
		// Returns false at the first missing file; an empty list would return true, but
		// listFrameIndices always yields at least two indices.
		for(int i=0;i<list.size();i++)
		{
			String filePath = folderDir+list.get(i)+".cah";
			File fp = new File(filePath);
			if(!fp.exists()) return result;
		}
		
		result = true;
		
		return result;
	}

	
	/**
	 * 配置 转换器 数据
	 */
	private boolean configureRender(SensorView view, EffectBlock layout, int mirror)
	{
		boolean result = false;
		
		try
		{
			// Fixed effect settings, written as they stand whenever the layout is configured.
			EffectBlock.EffectSettings settings = layout.inSettings;
			settings.effectType = 15;
			settings.effectIndex = 0;
			settings.reserved = 1;
			settings.speedValue = 2;
			settings.stopValue = 1000;
			
			// buildFlags returns four ints, so colRepeat gets the flag word, rowRepeat the packed
			// text position, stepX the packed content position and stepY the digit and error word.
			int[] flags = buildFlags(view);
			if(flags.length>0)
			{
				settings.colRepeat = flags[0];
			}
			
			if(flags.length>1)
			{
				settings.rowRepeat = flags[1];
			}
			if(flags.length>2)
			{
				settings.stepX = flags[2];
			}
			if(flags.length>3)
			{
				settings.stepY = flags[3];
			}
			
			layout.hasOutEffect = false;
			result = true;
		}
		catch (Exception ex)
		{
		}
		
		// False only when something above throws and the exception is swallowed.
		return result;
	}


	/**
	 * 创建内容数值
	 */
	private void  applyNumericSettings(SensorView view)
	{
		 SensorModel sensor = view.getSensorModel();
		 
		 sensor.setTextSelect(this.textSelect);
		 // The model keeps the inverse of multiSelect, so multiSelect false means single-row
		 // display.
		 sensor.setSingleSelect(!this.multiSelect);
		 
		 sensor.setTextX(this.textX);
		 sensor.setTextY(this.textY);
		 sensor.setContentX(this.contentX);
		 sensor.setContentY(this.contentY);
		 
		 // Lengths and error type are narrowed to one byte; 300 & 0xFF stores 44.
		 sensor.setDecimalLength((byte)(this.decimalLength & 0xFF));
		 sensor.setIntegerLength((byte)(this.integerLength & 0xFF));

		 sensor.setErrorType((byte)(this.errorType & 0xFF));
		 sensor.setErrorValue(this.errorValue);
	}

	/**
	 * 创建文本字体属性
	 */
	private void  applyTextFont(SensorView view)
	{
		 SensorModel sensor = view.getSensorModel(); 
		 
		 sensor.setTextValue(this.textValue);
		 
		 sensor.setTextFontColorRGB(this.textFontColor);
		 sensor.setTextFontSize(this.textFontSize);
		 
  		 // All three style flags are cleared first, so a bit absent from textFontStyle turns its
  		 // flag off; style 5 sets bold and underline but not italic.
  		 sensor.setTextFontBold(false);
		 sensor.setTextFontItalic(false);
		 sensor.setTextFontUnderline(false);
		 if((this.textFontStyle&1)==1)  //bold
			 sensor.setTextFontBold(true);
		 if((this.textFontStyle&2)==2)  //italic
			 sensor.setTextFontItalic(true);
		 if((this.textFontStyle&4)==4)  //underline
			 sensor.setTextFontUnderline(true);
	}


	/**
	 * 创建单位字体属性
	 */
	private void  applyUnitFont(SensorView view)
	{
		 SensorModel sensor = view.getSensorModel(); 
		 
		 // The unit type is narrowed to its low byte, matching the 8 bits applyFlags extracts.
		 sensor.setUnitType((byte)(this.unitType & 0xFF));
		 
		 sensor.setUnitFontColorRGB(this.unitFontColor);
		 sensor.setUnitFontSize(this.unitFontSize);
		 
		 sensor.setUnitFontBold(false);
		 sensor.setUnitFontItalic(false);
		 sensor.setUnitFontUnderline(false);
		 if((this.unitFontStyle & 1)==1)  //bold
			 sensor.setUnitFontBold(true);
		 if((this.unitFontStyle & 2)==2)  //italic
			 sensor.setUnitFontItalic(true);
		 if((this.unitFontStyle & 4)==4)  //underline
			 sensor.setUnitFontUnderline(true);
	}

	/**
	 * 创建内容字体属性
	 */
	private void  applyContentFont(SensorView view)
	{
		 SensorModel sensor = view.getSensorModel(); 
		 
		 sensor.setContentFontColorRGB(this.contentFontColor);
		 sensor.setContentFontSize(this.contentFontSize);
		 
		 // Same bit rules as the text font: 1 bold, 2 italic, 4 underline.
		 sensor.setContentFontBold(false);
		 sensor.setContentFontItalic(false);
		 sensor.setContentFontUnderline(false);
		 if((this.contentFontStyle&1)==1)  //bold
			 sensor.setContentFontBold(true);
		 if((this.contentFontStyle&2)==2)  //italic
			 sensor.setContentFontItalic(true);
		 if((this.contentFontStyle&4)==4)  //underline
			 sensor.setContentFontUnderline(true);
	}

	/**
	 * 转为字节数组
	 * 
	 * 字体属性 字节序列结构：
	 * 标识 139,91,83,79
	 * 28 字节 0
	 * 字体大小、字体样式各 1 字节
	 * 1, 3, 0, 0
	 */
	private byte[] buildTextFontBlock(SensorView view)
	{
		byte[] bytes=null;
		ByteArrayOutputStream os=null;
		
		try
		{
			// The four marker bytes plus 28 zeros fill the 32 bytes that readTextBlock decodes as
			// a font name.
			int[] mainByte={0x8b,0x5b,0x53,0x4f};
			int fontInfo = view.getSensorModel().getTextFontSize();
			int fontStyle = 0;
			if( view.getSensorModel().getTextFontBold()) fontStyle|=1;
			if( view.getSensorModel().getTextFontItalic()) fontStyle|=2;
			if( view.getSensorModel().getTextFontUnderline()) fontStyle|=4;
			
			// Presized to 38 bytes: 4 marker bytes, 28 zero bytes, size, style and four trailing
			// bytes.
			os = new ByteArrayOutputStream(4+28+1+1+1+1+2);
			
			for(int i=0;i<4;i++)
			{
				os.write(mainByte[i]);
			}
			
			for(int i=0; i<28; i++)
			{				
		    	os.write(0);
			}
	    	
			// write keeps only the low 8 bits, so a size above 255 wraps; readers take it back
			// with readUnsignedByte.
			os.write(fontInfo); //font size
			os.write(fontStyle);  //font type
			// The trailing 1, 3, 0, 0 are skipped as one int by the readers.
			os.write(1);
			os.write(3);
			os.write(0);
			os.write(0);
		}
		catch(Exception ex)
		{}
		
		if(os!=null)
		{
			try
			{
				bytes = os.toByteArray();
				os.close();
			}
			catch (Exception ex)
			{			
			}
		}
		
		return bytes;
	}

	/**
	 * 转为字节数组
	 * 
	 * 字体属性 字节序列结构：
	 * 标识 139,91,83,79
	 * 28 字节 0
	 * 字体大小、字体样式各 1 字节
	 * 1, 3, 0, 0
	 */
	private byte[] buildUnitFontBlock(SensorView view )
	{
		byte[] bytes=null;
		ByteArrayOutputStream os=null;
		
		try
		{
			// Same 38-byte layout as the text font block, filled from the unit font settings of
			// the model.
			int[] mainByte={0x8b,0x5b,0x53,0x4f};
			int fontInfo = view.getSensorModel().getUnitFontSize();
			int fontStyle = 0;
			if( view.getSensorModel().getUnitFontBold()) fontStyle|=1;
			if( view.getSensorModel().getUnitFontItalic()) fontStyle|=2;
			if( view.getSensorModel().getUnitFontUnderline()) fontStyle|=4;
			
			os = new ByteArrayOutputStream(4+28+1+1+1+1+2);
			
			for(int i=0;i<4;i++)
			{
				os.write(mainByte[i]);
			}
			
			for(int i=0; i<28; i++)
			{			
		    	os.write(0);
			}
	    	
			os.write(fontInfo); //font size
			os.write(fontStyle);  //font type
			os.write(1);
			os.write(3);
			os.write(0);
			os.write(0);
		}
		catch(Exception ex)
		{}
		
		if(os!=null)
		{
			try
			{
				bytes = os.toByteArray();
				os.close();
			}
			catch (Exception ex)
			{			
			}
		}
		
		return bytes;
	}

	/**
	 * 转为字节数组
	 * 
	 * 字体属性 字节序列结构：
	 * 标识 139,91,83,79
	 * 28 字节 0
	 * 字体大小、字体样式各 1 字节
	 * 1, 3, 0, 0
	 */
	private byte[] buildContentFontBlock(SensorView view)
	{
		byte[] bytes=null;
		ByteArrayOutputStream os=null;
		
		try
		{
			// Same 38-byte layout, filled from the content font settings.
			int[] mainByte={0x8b,0x5b,0x53,0x4f};
			int fontInfo = view.getSensorModel().getContentFontSize();
			int fontStyle = 0;
			if(view.getSensorModel().getContentFontBold()) fontStyle|=1;
			if(view.getSensorModel().getContentFontItalic()) fontStyle|=2;
			if(view.getSensorModel().getContentFontUnderline()) fontStyle|=4;
			
			os = new ByteArrayOutputStream(4+28+1+1+1+1+2);
			
			for(int i=0;i<4;i++)
			{
				os.write(mainByte[i]);
			}
			
			for(int i=0; i<28; i++)
			{			
		    	os.write(0);
			}
	
			os.write(fontInfo); //font size
			os.write(fontStyle);  //font type
			os.write(1);
			os.write(3);
			os.write(0);
			os.write(0);
		}
		catch(Exception ex)
		{}
		
		if(os!=null)
		{
			try
			{
				bytes = os.toByteArray();
				os.close();
			}
			catch (Exception ex)
			{			
			}
		}
		
		return bytes;
	}

 
	/**
	 * 图片文件列表
	 * 如有文本，增加第三帧
	 */
	LinkedList listFrameIndices(SensorView view)
	{
		LinkedList list=new  LinkedList();			
		
		// Frames 0 and 1 are always present; frame 2, the text image, is added only when text is
		// selected and non-empty, so the list has two or three entries.
		list.add(new Integer(0));
		list.add(new Integer(1));
		
		if(view.getSensorModel().getTextSelect() && !view.getSensorModel().getTextValue().isEmpty()) //如果包含文本
			list.add(new Integer(2));

		return list;
	}

	/**
	 * 将当前属性写回传感器模型，并把预览帧保存为图片及缓存文件
	 */
	public int checkFrames(SensorView view)
	{
		// The fields are copied onto the model before listFrameIndices runs, because that list
		// depends on the text flag and text value written here.
		do 
		{					
			//转换器 相关属性 
			applyNumericSettings(view);
	
			//2.单位字体属性
			applyUnitFont(view);
			
	        //3.文本字体 主体属性
	        applyTextFont(view);
	        
			//5.数值内容 字体属性
			applyContentFont(view);
	        
			
			String partDir = view.getPartitionDir();
			
			String folder = partDir+File.separator+"Bitmap";
				
			File dir = new File(folder);
			// Creates the Bitmap folder so the .png and .cah writes below have a target.
			if(!dir.exists()) dir.mkdirs();
			
			LinkedList list = listFrameIndices(view);
			// Frames are written only when the layout has a page; otherwise no files are touched.
			if(layout.getPageList().size() > 0 && list.size()>0)
			{
				notifyListener();
				
				//图片文件
				BitmapPage page = layout.getPageList().get(0);
				
				// A count mismatch, such as three indices against two bitmaps, skips saving
				// entirely.
				if(list.size()==page.bitmaps.size())
				{
					int k = 0;
					for (Iterator it = list.iterator(); it.hasNext();) 
					{
						Integer layer = (Integer) it.next();
						
						// Bitmaps are paired with indices by position, so the k-th bitmap becomes
						// <index>.png and <index>.cah.
						String filePath = partDir+File.separator+"Bitmap"+File.separator+layer+".png"; //生成图片
						String cahPath = partDir+File.separator+"Bitmap"+File.separator+layer+".cah";			
						
						EffectFrame bitmap = page.bitmaps.get(k);
						k++;
						if(bitmap!=null)
						{
							Bitmap bmp  = bitmap.toBitmap();
							if(bmp!=null)
							{
								// A failed PNG or cache write, or a null frame, throws
								// RenderAbortException out of checkFrames; a null Bitmap from
								// toBitmap only skips the PNG.
								boolean b = BitmapUtils.saveAsPng(bmp, filePath);
								if(!b) throw new RenderAbortException();
							}

							if(!bitmap.save(cahPath)) throw new RenderAbortException();
						}
						else throw new RenderAbortException();
					}
				}
			}	
			
			// The mirror flag follows bit 0 of layout.mask: cleared first, then set when the bit
			// is 1.
			view.getSensorModel().setMirrorFlag(false);
			if((layout.mask&1)==1) view.getSensorModel().setMirrorFlag(true);
	
			notifyListener();			
		} while (false);
		
		// Returns 0 whenever the method ends normally.
		return 0;
	}

	/**
	 * 生成坐标点，在播放动画效果时，指定文本所在的位置
	 * @param flags
	 */
	void fillPositions(SensorView view, int[] flags)
	{
		// When the partition's orientation value is 1 or 3, the content offset applies along y;
		// otherwise it applies along x.
		byte layout = view.getPartitionModel().getOrientationT();

		SensorModel sensor = view.getSensorModel(); 
		int textX = (sensor.getTextX()) & 0xFFFF;   //指定文本所在的位置
		int textY = (sensor.getTextY()) & 0xFFFF;
		int contentX = (sensor.getContentX()) & 0xFFFF;
		int contentY = (sensor.getContentY()) & 0xFFFF;

		// Coordinates are packed with y in the high 16 bits and x in the low 16; x 10 and y 3 give
		// 0x0003000A.
		flags[1] = (textY&0xFFFF)<<16 | (textX&0xFFFF);
		flags[2]= (contentY&0xFFFF)<<16 | (contentX&0xFFFF) ;
		
		int border = 0;
		
		
		// Single-row display: positions become relative to the area inside the border, and the
		// content follows the text image.
		if (sensor.getSingleSelect()) //单排显示
		{
			if(view.getPartitionModel().getBorderFlag()) border = BorderEffect.borderHeight(view);
			   
			int x1=textX,y1=textY, x2=contentX,y2=contentY;

			// A coordinate is reduced only when it is at least the border, so it never goes
			// negative; with border 2, x 1 stays 1 and x 5 becomes 3.
			if(textX>=border) x1 -=border;
			if(textY>=border) y1 -=border;
			
			if(contentY>=border) y2 -=border;
			if(contentX>=border) x2 -=border;
			
			if(sensor.getTextSelect() && !sensor.getTextValue().isEmpty()) //文本内容
			{
				String folderDir = view.getPartitionDir()+File.separator+"Bitmap"+File.separator;
				
				// The text image is read back from 2.png; if the image cannot be loaded, the
				// border-adjusted content position is kept.
				Bitmap bitmap = loadBitmap(folderDir+"2.png");
				
				// Content starts right after the text: a 40-pixel-wide text image with space width
				// 4 puts content x at 44 when the orientation is not 1 or 3.
				if(bitmap!=null)
				{
					//内容紧接在文本图片之后
					if (layout==1||layout==3)
						y2  =  bitmap.getHeight()+sensor.getSpaceWidth( );
				    else x2=  bitmap.getWidth()+sensor.getSpaceWidth( );
				}
			}
			
			flags[1] = (y1&0xFFFF)<<16 | (x1&0xFFFF);
			flags[2]= (y2&0xFFFF)<<16 | (x2&0xFFFF) ;
		}
		else   //非单排显示
		{
			// Multi-row display: same border adjustment, but the text image is centred in the
			// partition instead of moving the content.
			if(view.getPartitionModel().getBorderFlag()) border = BorderEffect.borderHeight(view);
			
			int x1=textX,y1=textY, x2=contentX,y2=contentY;
			
			//指定客户区域起始位置
			if(textX>=border) x1 -=border;
			if(textY>=border) y1 -=border;
			
			if(contentY>=border) y2 -=border;
			if(contentX>=border) x2 -=border;
		
			if(sensor.getTextSelect() && !sensor.getTextValue().isEmpty()) //文本内容
			{
				String folderDir =view.getPartitionDir()+File.separator+"Bitmap"+File.separator;
				
				Bitmap   bitmap = loadBitmap(folderDir+"2.png");
				
				if(bitmap!=null)
				{
					//文本图片居中
					if (layout==1||layout==3)
					{
						// Centring uses the partition size minus both borders; height 32, border 2
						// and image height 12 give y1 = (28 - 12) >> 1 = 8, and an image that
						// fills the area leaves y1 unchanged.
						int height = view.getPartitionModel().getHeight()-border*2;
						if(bitmap.getHeight()<height)
						{
							y1  = (height- bitmap.getHeight())>>1;
						}
					}
				    else 
					{
				    	// Width 64, border 2 and image width 40 give x1 = (60 - 40) >> 1 = 10.
				    	int width = view.getPartitionModel().getWidth()-border*2;
				    	if(bitmap.getWidth()<width )
				    	{
							x1=(width- bitmap.getWidth())>>1;
				    	}
					
					}
				}
			}

			flags[1] = (y1&0xFFFF)<<16 | (x1&0xFFFF);
			flags[2]= (y2&0xFFFF)<<16 | (x2&0xFFFF);
		}
	}

	/**
	 * 获取单位文本
	 */
	abstract protected String getUnitText(SensorView view);

	/**
	 * 由单位文本得到单位类型
	 */
	abstract protected int measureText(String s);

	/**
	 * 传感器关键属性获取
	 */
	protected int[] buildFlags(SensorView view) 
	{
		//传感器属性转换
		SensorModel sensor = view.getSensorModel();		
		
		// Four words: the flag word, the packed text position, the packed content position and the
		// digit and error word.
		int[] flags={0,0,0,0};
		
		// Bit 0 is always set and the unit type occupies bits 8 and up; unit type 3 gives 0x301
		// before the text and multi-row bits.
		flags[0] = (sensor.getUnitType()<<8) | 0x01;  //单位类型，0x1-启用
		
		//0x2-含文字；0x4-非单排显示
		if(sensor.getTextSelect() && !StringUtils.isEmpty( sensor.getTextValue())) flags[0] = flags[0] | 0x02;
		if(!sensor.getSingleSelect()) flags[0] = flags[0] | 0x04;

		//小数长度、整数长度、误差值、误差类型
		int digitalWidth = (sensor.getDecimalLength()&0xF)|((sensor.getIntegerLength()&0xF)<<4) | ((sensor.getErrorValue()&0x7f)<<8)|  (sensor.getErrorType()<<15);
		
		// Packs decimal length in bits 0-3, integer length in bits 4-7, error value in bits 8-14
		// and error type from bit 15; values 2, 3, 5 and 1 give 0x8532.
		flags[3] = digitalWidth;
		
	    //同模块、多模块、同行显示所需的x y坐标
	    fillPositions(view,flags);
		 
   		// flags[1] and flags[2] are filled by fillPositions just above.
   		return flags;
	}

	/**
	 *  将flags 转为动态属性
	 * 
	 * @param flags
	 */
 	protected void applyFlags(int [] flags) 
	{
		// Reverses buildFlags; flags needs at least three entries, while flags[3] is read only
		// when it is present.
		extraValue = (flags[0]>>16)&0xFFFF;
 		// flags[0] = 0x307 gives unitType 3 and sets enabledFlag, textSelect and multiSelect.
 		unitType = ( flags[0]>>8) & 0xFF;  //单位类型

 		if((flags[0] & 0x1) == 1)
 			enabledFlag = true; //0x1-启用
 		else 
 			enabledFlag =false;		
 		
 		if((flags[0] & 0x2) == 0x2)
 			textSelect = true; //0x2-含文字
 		else 
 			textSelect =false;		

 		if((flags[0] & 0x4) == 0x4)
 			multiSelect = true; //0x4-非单排显示
 		else 
 			multiSelect =false;
 		
		// Low 16 bits are x and high 16 bits are y, reversing the packing in fillPositions.
		textX = flags[1] & 0xFFFF;
		textY = (flags[1] >>16) & 0xFFFF;
		contentX = flags[2] & 0xFFFF;
		contentY = (flags[2] >>16) & 0xFFFF;
		
		if(flags.length>3)
		{
			integerLength  = (flags[3]>>4)& 0xF;   //整数宽度
			decimalLength = flags[3]&0xF;  //0xF
			
			// 0x8532 gives integer length 3, decimal length 2, error type 1 and error value 5.
			errorType  = (flags[3]&0x8000)>>15;   //显示误差字符位
			errorValue = (flags[3]&0x7f00)>>8;   //误差值
			
		}
	}


	/**
	 * 加载保存好了的文本属性块序列号
	 */
	int readTextBlock(DataReader reader )
	{
		// Returns the bytes it counted: 4 for color, 38 for the font block, 4 for the length, then
		// the text; a five-character text adds 10, for 56 in all.
		int offset = 0;
		
		try
		{
			textFontColor = reader.readInt();
			offset+=4;

			byte[] fontNameCache=new byte[32];
			reader.read(fontNameCache,0,32);
			// Decoded as UTF-16 little-endian without a byte order mark, the charset the writers
			// use.
			textFontName = new String(fontNameCache,"UnicodeLittleUnmarked");
			
			textFontSize = reader.readUnsignedByte();
			textFontStyle = reader.readUnsignedByte();
			// Skips the four trailing bytes of the font block.
			reader.readInt();
			
			offset+= (32+1+1+4); //字体信息序列号

			int valueLength = reader.readInt();
			offset+=4;

			// A length of zero or less leaves textValue as it was.
			if (valueLength > 0)
			{
				byte[] bytes=new byte[valueLength];
				reader.read(bytes,0,valueLength);
				
				textValue = new String(bytes,"UnicodeLittleUnmarked");
				
				offset+=valueLength; //字体信息序列号
			}
		}
		catch (Exception ex)
		{			
		}

		return offset;
	}

	/**
	 * 加载保存好了的单位块序列号
	 */
	int readUnitBlock(DataReader reader)
	{
		int offset = 0;
		
		try
		{
			unitFontColor = reader.readInt();
			offset+=4;

			byte[] fontNameCache=new byte[32];
			reader.read(fontNameCache,0,32);
			unitFontName = new String(fontNameCache,"UnicodeLittleUnmarked");
			
			unitFontSize = reader.readUnsignedByte();
			unitFontStyle = reader.readUnsignedByte();
			reader.readInt();
			
			offset+= (32+1+1+4); //字体信息序列号

			int valueLength = reader.readInt();
			offset+=4;

			if (valueLength > 0)
			{
				byte[] bytes=new byte[valueLength];
				reader.read(bytes,0,valueLength);
				
				unitText = new String(bytes,"UnicodeLittleUnmarked");
				
				offset+=valueLength; //字体信息序列号
				// The type derived from the text replaces the unitType that applyFlags decoded,
				// because getDataFlag reads this block after the flags; with an empty unit text
				// the decoded value stays.
				unitType = measureText(unitText);
			}
		}
		catch (Exception ex)
		{			
		}

		return offset;
	}

	/**
	 * 加载保存好了的内容块序列号
	 */
	int readContentBlock(DataReader reader)
	{
		// The content block has no value part, so a full read counts 42 bytes.
		int offset = 0;
		
		try
		{
			contentFontColor = reader.readInt();
			offset+=4;

			byte[] fontNameCache=new byte[32];
			reader.read(fontNameCache,0,32);
			contentFontName = new String(fontNameCache,"UnicodeLittleUnmarked");
			
			contentFontSize = reader.readUnsignedByte();
			contentFontStyle = reader.readUnsignedByte();
			reader.readInt();
			
			offset+= (32+1+1+4); //字体信息序列号
		}
		catch (Exception ex)
		{			
		}

		return offset;
	}

	/**
	 * 转换为字节数组
	 */
	byte[] buildTextBytes(SensorView view )
	{
		byte[] bytes=null;
		ByteArrayOutputStream os=null;
		do{
			try
			{
				SensorModel sensor = view.getSensorModel();
					
				//文本属性
				String text = sensor.getTextValue();
				byte[] textBytes = null;
				int valueLength=0;
				// Text bytes are written only when text is selected; otherwise a length of 0 is
				// written.
				if(sensor.getTextSelect() && text!=null && !text.isEmpty() )
				{
					try
					{
						textBytes=text.getBytes("UnicodeLittleUnmarked");
						
						if(textBytes!=null && textBytes.length>0) 
							valueLength=textBytes.length;
					}
					catch(Exception ex){}
				}
				
				byte[] fontBytes = buildTextFontBlock(view );
				// Size is 4 color bytes, the 38-byte font block, a 4-byte length and the UTF-16
				// text.
				int count = 4+fontBytes.length + 4+ valueLength;
				os = new ByteArrayOutputStream(count);
					
				// Color goes first because readTextBlock reads it before the font block.
				os.write(ByteUtil.intToBytes(sensor.getTextFontColorRGB()));
				
				os.write(fontBytes);

				//内容
				os.write(ByteUtil.intToBytes(valueLength));
				if(valueLength>0 &&textBytes!=null&& textBytes.length>0)
					os.write(textBytes);	
			}
			catch(Exception ex){}
			
			
			if(os!=null)
			{
				try
				{
					bytes = os.toByteArray();
					os.close();
				}
				catch (Exception ex)
				{			
				}
			}
		}while(false);
		
		return bytes;
	}

	/**
	 * 转换为字节数组
	 */
	byte[] buildUnitBytes(SensorView view)
	{
		byte[] bytes=null;
		ByteArrayOutputStream os=null;
		
		do{
			try
			{
				SensorModel sensor = view.getSensorModel();
				//单位
				String unitText = getUnitText(view);
				byte[] unitBytes = null;
				int valueLength=0;	
				if(unitText!=null && !unitText.isEmpty()  )
				{
					try
					{
						unitBytes=unitText.getBytes("UnicodeLittleUnmarked");
						
						if(unitBytes!=null && unitBytes.length>0) 
							valueLength=unitBytes.length;
					}
					catch(Exception ex){}
				}		
				
				//单位属性
				byte[] fontBytes = buildUnitFontBlock(view);
				int count = 4+fontBytes.length+4+valueLength;
				os = new ByteArrayOutputStream(count);
					
				os.write(ByteUtil.intToBytes(sensor.getUnitFontColorRGB()));
				
				os.write(fontBytes);
				
				//内容
				os.write(ByteUtil.intToBytes(valueLength));
				if(valueLength>0 &&unitBytes!=null&& unitBytes.length>0)
					os.write(unitBytes);	
			}
			catch(Exception ex){}
			
			if(os!=null)
			{
				try
				{
					bytes = os.toByteArray();
					os.close();
				}
				catch (Exception ex)
				{			
				}
			}
		}while(false);
		return bytes;
	}

	/**
	 * 转换为字节数组
	 */
	byte[] buildContentBytes(SensorView view)
	{
		byte[] bytes=null;
		ByteArrayOutputStream os=null;
		
		do{
			try
			{
				SensorModel sensor = view.getSensorModel();
				
				byte[] fontBytes = buildContentFontBlock(view);
				// Only color and font block, 4 + 38 = 42 bytes, matching readContentBlock.
				int count = 4+fontBytes.length;
				os = new ByteArrayOutputStream(count);
					
				os.write(ByteUtil.intToBytes(sensor.getContentFontColorRGB()));
				
				os.write(fontBytes);
			}
			catch(Exception ex){}

			if(os!=null)
			{
				try
				{
					bytes = os.toByteArray();
					os.close();
				}
				catch (Exception ex)
				{			
				}
			}
		}while(false);
		
		return bytes;
	}

	/**
	 * 加载文件
	 * 
	 * @param path
	 * @return
	 */
	protected Bitmap loadBitmap(String path)
	{
		Bitmap result=null;
		try
		{
			File f = new File(path);
			// Returns null when the file is absent or cannot be decoded, since decodeStream yields
			// null for undecodable data and exceptions are swallowed.
			if(f.exists())
			{
				try (FileInputStream fis = new FileInputStream(path))
				{
					result = BitmapFactory.decodeStream(fis);
				}
			}
		}
		catch (Exception ex)
		{			
		}
		return result;
	}


	@Override
	public int getDataFlag()
	{
		// Returns the total bytes consumed, base partition bytes included; it stays 0 when there
		// is no image data or the data length is 0.
		int offset = 0;
		
		do 
		{
			if(imageData!=null && this.dataLength!=0)
			{
				//操作流、读写器变量事先声明
				 ByteArrayInputStream bis =null;
				 DataReader reader=null;
				 
				 try
				 {
					//先读取公用属性
					offset = super.getDataFlag();
					
					//从此处开始读取
					bis =new ByteArrayInputStream(imageData,offset,dataLength-offset);
					reader=new DataReader(bis);
					
					// The flag count is read first, then each flag, mirroring the order
					// buildIdBytes wrote them.
					int n = reader.readInt();   					
					offset+=4;
	 				if(n>0)
 					{
	 					offsets = new int[n];
	 					for(int i=0;i<n;i++)
 				 		{
	 						offsets[i]=reader.readInt(); 	//偏移量
	 						offset+=4;
 						}
 					}
										
					// Flags are decoded before the blocks, so readUnitBlock can override unitType
					// afterwards.
					applyFlags(offsets); //恢复高级属性
					
					// Blocks are read in the order buildIdBytes wrote them: unit, text, content.
					offset += readUnitBlock(reader);
					offset += readTextBlock(reader) ;
					
					offset += readContentBlock(reader) ;
				 }
				 catch (Exception ex)
				 {

				 }
					 
				 // A read failure stops parsing, but the offset counted so far is still returned;
				 // reader and stream are closed either way.
				 if(reader!=null)  //关闭读取器
				 {
					 try{reader.close();}catch(Exception ex){}
				 }
				 if(bis!=null)  //关闭
				 {
					 try{bis.close();}catch(Exception ex){}
				 }
			}
		} while (false);
		
		return offset;
	}
}
