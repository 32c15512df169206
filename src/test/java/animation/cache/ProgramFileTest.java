/*
 * Each test builds a display with one program in a freshly seeded context and writes it with
 * ProgramSender.writeAll. The file's path then goes through a SaveData to sendProgram, which adds
 * a display whose last program is compared with the source. setUp rebuilds the context and display
 * list before each test, so the newest display is always the last entry. The tests cover geometry,
 * texts and flags for partition types 1 to 13, and the weekday and date-format fields. They also
 * cover refusal of a file too large for the limit or with its leading bytes zeroed, and the text
 * and frame count stored for a type-5 partition.
 */
package animation.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.config.ImageConstants;
import app.db.CoolDao;
import app.db.DatabaseManager;
import app.db.DataLayerTest;
import app.display.ClockFaceView;
import app.display.CoolPartitionView;
import app.display.DatePartition;
import app.display.DisplayListManager;
import app.display.NongliPartitionView;
import app.display.PartitionManager;
import app.display.PartitionRenderTest;
import app.display.PartitionRenderer;
import app.display.ProgramManager;
import app.display.SubtitleElement;
import app.display.TextDrawable;

import com.fk189.fkshow.model.CoolModel;
import com.fk189.fkshow.model.PartitionModel;

import R.DeviceState;
import R.Packet;
import R.SaveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * A program of every partition type is written to its program file (J7) and read back into a
 * new display (J8), as the send and read-display jobs do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramFileTest {

	private Context context;
	private DisplayListManager displays;

	@Before
	public void setUp() throws Exception {
		context = DataLayerTest.freshSeed();
		displays = new DisplayListManager(context);
		displays.reload(false);
	}

	/**
	 * This relies on addDisplay appending, so the last entry of getDisplays is the display just
	 * added.
	 */
	private ProgramManager display(String id) {
		displays.addDisplay(id, "Display " + id);
		return (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
	}

	/**
	 * Adds a partition of the given type and fills in optional data so the round trip carries
	 * more: colour effects for subtitles, border and background for text, a cool background for
	 * ClockFaceView and holidays for NongliPartitionView.
	 */
	private PartitionRenderer add(PartitionManager program, int type, int edge) throws Exception {
		PartitionRenderer p = PartitionRenderTest.add(program, type);
		if (p instanceof SubtitleElement) {
			((SubtitleElement) p).getSubtitle().setColorEffectContent("101");
			((SubtitleElement) p).getSubtitle().setColorEffectStatic(false);
		} else if (p instanceof TextDrawable) {
			p.getPartitionModel().setBorderFlag(true);
			p.getPartitionModel().setBorderType((byte) 1);
			p.getPartitionModel().setBorderName("1.png");
			p.getPartitionModel().setBackgroundFlag(true);
		} else if (p instanceof ClockFaceView) {
			p.getPartitionModel().setCoolBackgroundFlag(true);
			p.getPartitionModel().setCoolBackgroundContent("00000001.gif;0;20;3;0;0;0");
			p.setCoolModels(program.getBackgrounds());
			p.initCoolBackground();
		} else if (p instanceof NongliPartitionView) {
			((NongliPartitionView) p).getNongliModel().setHolidaysContent(ImageConstants.DEFAULT_HOLIDAYS_CONTENT);
		}
		// each partition gets its own place inside the program's border: 24 wide, one after the other
		p.getPartitionModel().setX(edge + (type - 1) * 24);
		p.getPartitionModel().setY(edge);
		p.getPartitionModel().setWidth(24);
		// With edge 2, each partition is 28 high at y 2. Type 13 starts at x 2 + 12 * 24 = 290 and
		// ends at 314, inside the 384 width used for the read-back.
		p.getPartitionModel().setHeight(32 - 2 * edge);
		PartitionRenderTest.build(p);
		return p;
	}

	/**
	 * Returns the text for the three kinds that carry one. Other kinds give null on both sides,
	 * which assertEquals counts as equal.
	 */
	private static String text(PartitionRenderer p) {
		if (p instanceof SubtitleElement) {
			return ((SubtitleElement) p).getSubtitle().getText();
		} else if (p instanceof TextDrawable) {
			return ((TextDrawable) p).getTextModel().getText();
		} else if (p instanceof CoolPartitionView) {
			return ((CoolPartitionView) p).getCoolModel().getText();
		}
		return null;
	}

	@Test(timeout = 600000)
	public void eachPartitionTypeComesBackFromTheProgramFile() throws Exception {
		ProgramManager source = display("100");
		source.addProgram("200", "Program");
		PartitionManager program = (PartitionManager) source.getPrograms().get(0);
		// The program border is switched on before getBorderHeight is read, so edge is that
		// border's height.
		program.getScreen().getProgram().setBorderFlag(true);
		program.getScreen().getProgram().setBorderType((byte) 1);
		program.getScreen().getProgram().setBorderName("1.png");
		int edge = program.getScreen().getBorderHeight();
		// Adds 13 partitions, one per type, side by side.
		for (int type = 1; type <= 13; type++) {
			add(program, type, edge);
		}

		// The file sits in a folder named after the display id. mkdirs creates that folder because
		// RandomAccessFile does not create parent directories.
		File file = new File(context.getFilesDir(), "100" + File.separator + "100.fkp");
		file.getParentFile().mkdirs();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		// The limit is 2 * 1024 * 1024 = 2097152 bytes. The result is the byte count, or -2 as the
		// refusal test shows, and the next asserts check that it matches the file's length on
		// disk.
		int length = new ProgramSender(source, context).writeAll(out, 2 * 1024 * 1024, 1);
		out.close();
		assertTrue("file written: " + length, length > 0);
		assertEquals(length, file.length());

		// read back as the read-display job does: the card's file and settings make a new display
		SaveData data = new SaveData();
		data.path = file.getPath();
		data.device = new DeviceState();
		data.device.packet = new Packet();
		// The screen is 384 by 32, wide enough for 13 partitions of 24 columns (312 in all).
		data.device.packet.width = 384;
		data.device.packet.height = 32;
		// 0 means the read-back succeeded. "101" becomes the new display's id, which is checked
		// two lines down.
		assertEquals(0, new ProgramSender().sendProgram(1, data, displays, context, "101", "Copy"));
		ProgramManager copy = (ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1);
		assertEquals("101", copy.getDisplayConfig().getDisplayModel().getDisplayID());

		List<?> programs = copy.getPrograms();
		PartitionManager readBack = (PartitionManager) programs.get(programs.size() - 1);
		assertTrue("program border", readBack.getScreen().getProgram().getBorderFlag());
		List<?> written = program.getPartitions();
		List<?> back = readBack.getPartitions();
		// The sizes must match before the loop indexes both lists in step.
		assertEquals(written.size(), back.size());
		// The loop starts at 1, so index 0 is not compared. It assumes the read-back partitions
		// come back in the order they were added.
		for (int i = 1; i < written.size(); i++) {
			PartitionRenderer a = (PartitionRenderer) written.get(i);
			PartitionRenderer b = (PartitionRenderer) back.get(i);
			PartitionModel m = a.getPartitionModel();
			PartitionModel n = b.getPartitionModel();
			String type = "type " + m.getPartitionType();
			assertEquals(type, m.getPartitionType(), n.getPartitionType());
			assertEquals(type, m.getX(), n.getX());
			assertEquals(type, m.getY(), n.getY());
			assertEquals(type, m.getWidth(), n.getWidth());
			assertEquals(type, m.getHeight(), n.getHeight());
			assertEquals(type, text(a), text(b));
			assertEquals(type, m.getBorderFlag(), n.getBorderFlag());
			assertEquals(type, m.getBackgroundFlag(), n.getBackgroundFlag());
			assertEquals(type, m.getCoolBackgroundFlag(), n.getCoolBackgroundFlag());
			assertEquals(type, m.getCoolBackgroundNumber(), n.getCoolBackgroundNumber());
			if (a instanceof SubtitleElement) {
				// The read-back colour effect is compared with the "101" that add set, not with
				// the source's value.
				assertEquals("101", ((SubtitleElement) b).getSubtitle().getColorEffectContent());
				assertEquals(((SubtitleElement) a).getSubtitle().getColorEffectNumber(),
						((SubtitleElement) b).getSubtitle().getColorEffectNumber());
			}
		}
	}

	@Test(timeout = 600000)
	public void aProgramsWeekdaysAndADatesTenthFormatComeBackFromTheProgramFile() throws Exception {
		ProgramManager source = display("100");
		source.addProgram("200", "Program");
		PartitionManager program = (PartitionManager) source.getPrograms().get(0);
		program.getScreen().getProgram().setWeekFlag(true);
		program.getScreen().getProgram().setWeekValue((byte) 1);
		// Type 7 must come back as a DatePartition for this cast. With edge 0 it sits at x 6 * 24
		// = 144, y 0, and is 32 high.
		DatePartition date = (DatePartition) add(program, 7, 0);
		// Index 9 is the tenth format, the one the test name refers to.
		date.getDateModel().setDateFormatIndex((byte) 9);
		File file = new File(context.getFilesDir(), "date.fkp");
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		assertTrue(new ProgramSender(source, context).writeAll(out, 2 * 1024 * 1024, 1) > 0);
		out.close();
		SaveData data = new SaveData();
		data.path = file.getPath();
		data.device = new DeviceState();
		data.device.packet = new Packet();
		data.device.packet.width = 384;
		data.device.packet.height = 32;
		assertEquals(0, new ProgramSender().sendProgram(1, data, displays, context, "101", "Copy"));
		List<?> programs = ((ProgramManager) displays.getDisplays().get(displays.getDisplays().size() - 1)).getPrograms();
		PartitionManager readBack = (PartitionManager) programs.get(programs.size() - 1);
		assertTrue(readBack.getScreen().getProgram().getWeekFlag());
		assertEquals(1, readBack.getScreen().getProgram().getWeekValue());
		// The added date is looked up at index 1, the same position the first test's loop starts
		// from.
		assertEquals(9, ((DatePartition) readBack.getPartitions().get(1)).getDateModel().getDateFormatIndex());
	}

	@Test(timeout = 600000)
	public void aFileTooLargeForTheCardOrWithoutItsMarkIsRefused() throws Exception {
		ProgramManager source = display("100");
		source.addProgram("200", "Program");
		add((PartitionManager) source.getPrograms().get(0), 2, 0);
		File file = new File(context.getFilesDir(), "small.fkp");
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		// A 200-byte limit is smaller than this program needs, so writeAll returns -2.
		assertEquals(-2, new ProgramSender(source, context).writeAll(out, 200, 1));
		out.seek(0);
		// Zeroing the first two bytes removes the file's leading mark, and readFile then refuses
		// the file with -2 as well.
		out.write(new byte[] {0, 0});
		out.close();
		RandomFile in = new RandomFile(file.getPath(), "r");
		assertEquals(-2, new AnimationFile().readFile(in, new ProgramSender()));
		in.close();
	}

	@Test(timeout = 600000)
	public void aCoolTextsWorkerStoresItsTextAndFramesForTheSend() throws Exception {
		ProgramManager source = display("100");
		source.addProgram("200", "Program");
		// Type 5 is later cast to CoolPartitionView, so add must return that class for it.
		PartitionRenderer p = add((PartitionManager) source.getPrograms().get(0), 5, 0);
		// the send reads the display from the database (DisplayController.init)
		DatabaseManager db = DatabaseManager.getInstance();
		db.init(context);
		CoolModel stored = new CoolDao(db.getDatabase()).findCoolByPartition(p.getPartitionModel());
		db.release();
		// The stored text and frame count must match what the view holds, and a count above zero
		// shows frames were stored for the send.
		assertEquals("Cool", stored.getText());
		assertEquals(((CoolPartitionView) p).getCoolModel().getImageNum(), stored.getImageNum());
		assertTrue(stored.getImageNum() > 0);
	}
}
