/*
 * Shows a small Swing window asking whether to replace text. On confirm, it finds the directory
 * the program runs from and loads JP.TXT and CN.TXT as two line-aligned lists. It then collects
 * the .bin.TXT files in each subfolder of spm and rewrites each file on its own thread. In those
 * files, the text between <c0> and {br2} is swapped for the CN line at the same index as a
 * matching JP line. The lists and generalSize are filled before any thread starts, and the threads
 * only read them. Results are checked only after every thread is joined.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 1.读取spm目录下各子文件夹中的.bin.TXT文件列表FILE
 * 2.获取要替换的内容CONTENT
 * 3.打开每一个文件，读取每一行的<c0>,{br2}中间的内容，
 * 		如果该内容与要替换的内容CONTENT相同则替换(要找到从哪开始替换的位置)
 */
public class TestExe2 {
	private JFrame frame;      //窗体
	private JButton jButton_yes;  //确认按钮
	private JButton jButton_no;   //取消按钮
	private final int FRAME_WIDTH = 350;
	private final int FRAME_HEIGTH = 150;
	/**
	 * Line i of this list is paired with line i of cnGeneralStrList. If the CN list is shorter, a
	 * match near the end throws inside the worker and is reported as a failure.
	 */
	List<String> generalStrList;
	List<String> cnGeneralStrList;
	/**
	 * Cached count of JP entries used as the loop bound in every worker. It is set only after both
	 * dictionaries load successfully.
	 */
	int generalSize = 0;
	private final String GENERAL_FILE = "/JP.TXT";
	private final String CN_GENERAL_FILE = "/CN.TXT";
	private final String ROOT_SPM = "/spm/";
	
	/**
	 * 初始化
	 */
	private void init(){
		int screenWidth = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();// 获取屏幕的宽
		int screenHeigth = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight();// 获取屏幕的高
		int locationX = 0;
		int locationY = 0;
		// Centers the frame and falls back to 0 on small screens. For example, a screen 1920 wide
		// gives (1920-350)/2 = 785.
		if (screenWidth > FRAME_WIDTH) {
			locationX = (screenWidth - FRAME_WIDTH) / 2;
		}
		if (screenHeigth > FRAME_HEIGTH) {
			locationY = (screenHeigth - FRAME_HEIGTH) / 2;
		}
		frame = new JFrame();
		frame.setSize(FRAME_WIDTH, FRAME_HEIGTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		//便于布局，设置为borderLayout
		frame.setLayout(new BorderLayout());  
		frame.setLocation(locationX, locationY);  //设置窗体位置
		
		//放提示语
		JPanel topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(200, 30));
		// A null layout means each component is placed only by its setBounds values.
		topPanel.setLayout(null);  
		JLabel messageLbl = new JLabel("请确认是否替换内容");
		messageLbl.setBounds(100, 0, 140, 25); 
		topPanel.add(messageLbl);
		frame.add(topPanel,BorderLayout.NORTH);  //放在窗体的上部分
		
		JPanel bottomPanel = new JPanel();
		bottomPanel.setPreferredSize(new Dimension(200, 60));
		bottomPanel.setLayout(null);
		jButton_yes = new JButton("确定");
		jButton_yes.setBounds(80, 0, 80, 30);
		bottomPanel.add(jButton_yes);
		jButton_yes.addActionListener(new NewActionListener());
		
		jButton_no = new JButton("取消");
		jButton_no.setBounds(180, 0, 80, 30);
		bottomPanel.add(jButton_no);
		jButton_no.addActionListener(new NewActionListener());
		
		frame.add(bottomPanel,BorderLayout.CENTER);
		
		frame.show();
	}
	
	/**
	 * 事件处理类
	 */
	class NewActionListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			// Any source other than the confirm button, so the cancel button, just closes the
			// window.
			if(e.getSource() == jButton_yes){
				replaceText();
			}else {
				frame.dispose();
			}
		}
	}
	/**
	 * 替换内容
	 */
	private void replaceText(){
		String jarPath = ""; 
		try {
			URL url = this.getClass().getProtectionDomain().getCodeSource()
					.getLocation();
			jarPath = URLDecoder.decode(url.getPath(), "UTF-8");// 转化为utf-8编码，支持中文

			// When run from a jar, the code source is the jar file itself, so the path is cut back
			// to the folder holding it. Otherwise the path is used as returned.
			if (jarPath.endsWith(".jar")) {// 可执行jar包运行的结果里包含".jar"
											// 截取目录所在的路径出来
				jarPath = jarPath.substring(0, jarPath.lastIndexOf("/") + 1);
				File file = new File(jarPath);
				jarPath = file.getAbsolutePath();
			}

		} catch (Exception e1) {
			JOptionPane.showMessageDialog(frame, "获取exe运行路径出错", "提示",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		//读取转化文本
		generalStrList = new ArrayList<String>();
		cnGeneralStrList = new ArrayList<String>();
		File generalFile = new File(jarPath + GENERAL_FILE);
		File cnGeneralFile = new File(jarPath + CN_GENERAL_FILE);
		try (InputStreamReader read = new InputStreamReader(
					new FileInputStream(generalFile),"x-UTF-16LE-BOM");
				InputStreamReader read2 = new InputStreamReader(
					new FileInputStream(cnGeneralFile),"x-UTF-16LE-BOM")) {
			String s = null;
			BufferedReader br = new BufferedReader(read);
			BufferedReader br2 = new BufferedReader(read2);
			while ((s = br.readLine()) != null) {
				// Entries are trimmed, and the text cut from each file line is compared untrimmed,
				// so a match needs the exact text between the markers.
				generalStrList.add(s.trim());
			}
			while ((s = br2.readLine()) != null) {
				cnGeneralStrList.add(s.trim());
			}
			br.close();
			br2.close();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "读取文本通用字典出错\r\n " +
					"错误路径：" + jarPath + GENERAL_FILE, "提示", JOptionPane.ERROR_MESSAGE);
			return;
		} 
		generalSize = generalStrList.size();
		
		//找到要读取的文件并加到列表中
		String fileName = "";
		List<File> fileList = new ArrayList<File>();
		File path = new File(jarPath + ROOT_SPM);
		File[] allFiles = path.listFiles();
		try {
			// Only files exactly one level below spm are searched. If spm or one of its entries is
			// not a directory, listFiles gives null, and the resulting exception lands in the
			// catch below.
			for(int i = 0;i< allFiles.length; i++){
				File[] r_Files = allFiles[i].listFiles();
				for(int j = 0; j< r_Files.length; j++){
					fileName = r_Files[j].getName();
					if(fileName.endsWith(".bin.TXT")){
						fileList.add(r_Files[j]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "读取日文内容出错\r\n " +
					"错误路径：" + path, "提示", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if(fileList.size() == 0){
			JOptionPane.showMessageDialog(frame, "没有文件", "提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			List<MyThread> threads = new ArrayList<MyThread>();
			for(File file : fileList){
				MyThread m = new MyThread(file);
				m.start();
				threads.add(m);
			}
			// Every thread is joined, and a file that failed is reported as a failure.
			for(MyThread m : threads){
				m.join();
			}
			// Only the first error in list order is rethrown, and one failure makes the whole run
			// report failure, even though other files may already be rewritten.
			for(MyThread m : threads){
				if(m.error != null){
					throw m.error;
				}
			}
			JOptionPane.showMessageDialog(frame, "替换内容成功！", "提示", JOptionPane.INFORMATION_MESSAGE);
			frame.dispose();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "替换内容失败！", "提示", JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	/**
	 * 内部线程类，每个文件一个线程进行替换
	 */
	class MyThread extends Thread{
		private File file;
		private Exception error;  //替换出错时的异常
		public MyThread (File file){
			this.file = file;
		}
		public void run() {
			String firstStr = "<c0>";
			String endStr = "{br2}";
			int firstIndex = 0;     //<c0>之后的索引
			int endIndex = 0;       //br2的索引
			String headStr = "";   //开始字符串
			String content = ""; //要替换的内容
			String footStr = "";   //末尾字符串
			StringBuffer newContent = new StringBuffer("");
			try (InputStreamReader read = new InputStreamReader(
						new FileInputStream(file),"Unicode")) {
				BufferedReader br = new BufferedReader(read);
				
				String s = null;
				while ((s = br.readLine()) != null) {
					if(s.trim().equals("")){  //空行不加替换
						continue;
					}
					// A line such as "ab<c0>XY{br2}" gives indexOf 2, so firstIndex 6 and endIndex
					// 8. That splits it into headStr "ab<c0>", content "XY" and footStr "{br2}".
					firstIndex = s.indexOf(firstStr) + 4;
					endIndex = s.indexOf(endStr);
					headStr = s.substring(0, firstIndex);
					// A line without "{br2}" gives endIndex -1, and substring then throws. The
					// whole file is left unwritten and the failure is reported.
					content = s.substring(firstIndex, endIndex);
					footStr = s.substring(endIndex);
					// The first JP match wins. Only the middle part is replaced, so the head and
					// foot are kept.
					for(int i=0;i<generalSize;i++){
						if(content.equals(generalStrList.get(i))){
							content = cnGeneralStrList.get(i);
							s = headStr + content + footStr;
							break;
						}
					}
					// Blank lines were skipped on reading, so every kept line is written back
					// followed by two CRLF breaks.
					newContent.append(s + "\r\n\r\n");
				}
				br.close();
				// The file is overwritten only after it has been read completely, so a failure
				// while reading leaves the original untouched.
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file),"x-UTF-16LE-BOM");
				PrintWriter writer = new PrintWriter(out);
				writer.write(newContent.toString());
				writer.flush();
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
		}
	}
	
	
	public static void main(String[] args) {
		TestExe2 t = new TestExe2();
		t.init();

	}

}
