/*
 * Drives TestExe2 end to end through its main method and real Swing buttons, checking the window
 * layout, cancel, and the Japanese-to-Chinese replacement over spm files. Test files are written
 * as UTF-16LE with a BOM and read back raw, so the BOM and line endings are compared exactly. Each
 * test opens the window with start(), clicks through invokeLater, then polls with waitFor for a
 * dialog or for disposal. After each test, clean() disposes every frame and deletes the data, so
 * the next start() sees exactly one showing frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * 通过main和真实按钮测试窗体、取消和替换，数据放在运行代码所在的target/classes
 */
public class TestExe2Test {
	private final File root = new File("target/classes");
	/**
	 * The spaces after りんご remain, yet the replace test still expects りんご to become 苹果, pairing
	 * lines by position with CN.
	 */
	private final String JP = "りんご  \r\nみかん\r\n";
	private final String CN = "苹果\r\n橘子\r\n";

	@After
	public void clean() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for(Frame f : Frame.getFrames()){
				f.dispose();
			}
		});
		for(String name : new String[]{"JP.TXT", "CN.TXT", "spm"}){
			if(new File(root, name).exists()){
				// Reverse order deletes children before their directories, because File.delete
				// cannot remove a non-empty directory.
				Files.walk(new File(root, name).toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@Test
	public void startShowsCentredFrame() throws Exception {
		JFrame frame = start();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The frame is 350x150 and centred: on a 1920x1080 screen that gives x=785 and y=465.
		assertEquals(new Rectangle((screen.width - 350) / 2, (screen.height - 150) / 2, 350, 150), frame.getBounds());
		assertNotNull(find(frame, c -> c instanceof JLabel && ((JLabel) c).getText().equals("请确认是否替换内容")));
		assertNotNull(button(frame, "确定"));
		assertNotNull(button(frame, "取消"));
	}

	@Test
	public void cancelClosesWithoutChange() throws Exception {
		write("JP.TXT", JP);
		write("CN.TXT", CN);
		write("spm/a/1.bin.TXT", "<c0>みかん{br2}\r\n");
		JFrame frame = start();
		// Posting the click to the event thread keeps the test thread free to poll while a handler
		// runs.
		SwingUtilities.invokeLater(button(frame, "取消")::doClick);
		waitFor(() -> !frame.isDisplayable());
		assertEquals("\uFEFF<c0>みかん{br2}\r\n", read("spm/a/1.bin.TXT"));
	}

	@Test
	public void replaceRewritesEveryBinTxt() throws Exception {
		write("JP.TXT", JP);
		write("CN.TXT", CN);
		// Expected output: the three CRLFs shrink to one blank line, every entry gains an extra
		// CRLF, and ぶどう, which is absent from JP, stays unchanged.
		write("spm/a/1.bin.TXT", "0001<c0>りんご{br2}\r\n\r\n\r\n0002<c0>ぶどう{br2}\r\n");
		write("spm/a/2.bin.TXT", "x<c0>みかん{br2}end\r\n");
		write("spm/b/3.bin.TXT", "<c0>りんご{br2}");
		// Only .bin.TXT names are rewritten, so this .txt file must come back untouched.
		write("spm/b/3.txt", "<c0>りんご{br2}\r\n");
		JFrame frame = start();
		long begin = System.currentTimeMillis();
		assertEquals("替换内容成功！", confirm(frame));
		assertTrue(System.currentTimeMillis() - begin < 5000);
		assertEquals("\uFEFF0001<c0>苹果{br2}\r\n\r\n0002<c0>ぶどう{br2}\r\n\r\n", read("spm/a/1.bin.TXT"));
		assertEquals("\uFEFFx<c0>橘子{br2}end\r\n\r\n", read("spm/a/2.bin.TXT"));
		assertEquals("\uFEFF<c0>苹果{br2}\r\n\r\n", read("spm/b/3.bin.TXT"));
		assertEquals("\uFEFF<c0>りんご{br2}\r\n", read("spm/b/3.txt"));
		// After the success dialog closes, the main frame is disposed.
		waitFor(() -> !frame.isDisplayable());
	}

	@Test
	public void replaceErrors() throws Exception {
		write("JP.TXT", JP);
		write("CN.TXT", CN);
		JFrame frame = start();
		// With no spm directory yet, reading fails before any file is searched.
		assertTrue(confirm(frame).startsWith("读取日文内容出错"));
		write("spm/a/1.txt", "<c0>りんご{br2}\r\n");
		assertEquals("没有文件", confirm(frame));
		write("spm/a/2.bin.TXT", "<c0>みかん{br2}\r\n<c0>りんご\r\n");
		write("spm/b/3.bin.TXT", "<c0>みかん{br2}\r\n");
		new File(root, "JP.TXT").delete();
		// Without JP.TXT the run stops before touching 3.bin.TXT.
		assertTrue(confirm(frame).startsWith("读取文本通用字典出错"));
		assertEquals("\uFEFF<c0>みかん{br2}\r\n", read("spm/b/3.bin.TXT"));
		write("JP.TXT", JP);
		// The second line of 2.bin.TXT lacks {br2}, so the run fails. Even so, 3.bin.TXT is
		// rewritten while 2.bin.TXT keeps its content, and the frame stays open.
		assertEquals("替换内容失败！", confirm(frame));
		assertTrue(frame.isDisplayable());
		assertEquals("\uFEFF<c0>みかん{br2}\r\n<c0>りんご\r\n", read("spm/a/2.bin.TXT"));
		assertEquals("\uFEFF<c0>橘子{br2}\r\n\r\n", read("spm/b/3.bin.TXT"));
	}

	private JFrame start() throws Exception {
		TestExe2.main(new String[0]);
		List<Frame> shown = new ArrayList<Frame>();
		for(Frame f : Frame.getFrames()){
			if(f.isShowing()){
				shown.add(f);
			}
		}
		assertEquals(1, shown.size());
		return (JFrame) shown.get(0);
	}

	/** 按确定，读出弹出的提示并关闭 */
	private String confirm(JFrame frame) throws Exception {
		SwingUtilities.invokeLater(button(frame, "确定")::doClick);
		// A one-element array lets the lambda store the dialog it finds.
		JDialog[] dialog = new JDialog[1];
		waitFor(() -> {
			for(Window w : Window.getWindows()){
				if(w instanceof JDialog && w.isShowing()){
					dialog[0] = (JDialog) w;
				}
			}
			return dialog[0] != null;
		});
		String message = ((JOptionPane) find(dialog[0], c -> c instanceof JOptionPane)).getMessage().toString();
		// Disposing on the event thread and waiting ensures the next confirm() cannot pick up this
		// dialog again.
		SwingUtilities.invokeAndWait(dialog[0]::dispose);
		return message;
	}

	private AbstractButton button(Container c, String text){
		return (AbstractButton) find(c, b -> b instanceof AbstractButton && ((AbstractButton) b).getText().equals(text));
	}

	private Component find(Container c, Predicate<Component> p){
		for(Component child : c.getComponents()){
			// Depth-first: this returns the first match in component order, or null when nothing
			// matches.
			Component found = p.test(child) ? child : child instanceof Container ? find((Container) child, p) : null;
			if(found != null){
				return found;
			}
		}
		return null;
	}

	private void waitFor(BooleanSupplier done) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 seconds, then asserts one final check.
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++){
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private void write(String name, String text) throws Exception {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("\uFEFF" + text).getBytes("UTF-16LE"));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(root, name).toPath()), "UTF-16LE");
	}
}
