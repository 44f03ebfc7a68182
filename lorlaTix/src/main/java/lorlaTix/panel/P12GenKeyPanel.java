/*
 * Builds a panel that, once constructed, generates a key pair on a background thread, asks the
 * user for a save directory, and writes a private key file and a PKCS#10 request file there. The
 * key size and the subject fields come from the properties store. The worker thread updates the
 * two labels through the event thread and shows result or error dialogs. Whether it succeeds,
 * fails or the user declines to save, it finishes by calling closePanel.
 */
package lorlaTix.panel;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import javax.security.auth.x500.X500Principal;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lorlaTix.Main;
import lorlaTix.dateAndTime.DateAndTime;
import lorlaTix.file.BrowseFile;
import lorlaTix.keyPair.Generator;
import lorlaTix.keyPair.SaveToFile;
import lorlaTix.pkcs10.CSRGenerator;
import lorlaTix.properties.PropertiesManagement;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P12GenKeyPanel extends JPanel implements Runnable {
	/**
	 * Frame 1 of the stack trace is this class's static initializer, so the logger is named after
	 * this class.
	 */
	final static Logger log = LoggerFactory.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
	/**
	 * Created and started by the constructor. closePanel interrupts it.
	 */
	Thread genKeyThread;

	private JLabel iconLabel;
	private JLabel textLabel;

	/**
	 * Creates new form P12GenKeyPanel
	 */
	public P12GenKeyPanel() {
		initComponents();
		// The thread starts only after initComponents, because run reads both labels and they must
		// already exist.
		genKeyThread = new Thread(this);
		genKeyThread.start();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		textLabel = new JLabel();
		iconLabel = new JLabel();

		textLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
		textLabel.setForeground(new java.awt.Color(102, 102, 102));
		textLabel.setHorizontalAlignment(SwingConstants.CENTER);

		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Both labels share one column. The icon is at least 380 pixels wide, and both can stretch
		// to the panel width.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout
				.createSequentialGroup().addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(iconLabel, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
						.addComponent(textLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap()));
		// The icon row is fixed at 150 pixels and the text row at 25. The bottom gap is at least
		// 33 pixels and absorbs extra height.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout
				.createSequentialGroup().addContainerGap().addComponent(iconLabel, GroupLayout.PREFERRED_SIZE, 150,
						GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(textLabel,
						GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(33, Short.MAX_VALUE)));
	}

	@Override
	public void run() {
		// The labels are changed on the event thread; the key and file work stays on this thread.
		SwingUtilities.invokeLater(() -> {
			iconLabel.setIcon(new ImageIcon("./res/images/loading.gif"));
			textLabel.setText("กำลังสร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR");
		});

		try {
			PropertiesManagement prop = new PropertiesManagement();
			// A missing or non-numeric keySize throws a runtime exception that none of the catch
			// blocks below handle. Only the finally block still runs.
			int keySize = Integer.parseInt(prop.getProperties("keySize"));

			// Generate key pair
			Generator generator = new Generator();
			KeyPair keyPair = generator.generateKeyPair(keySize);

			SwingUtilities.invokeLater(() -> {
				textLabel.setText("บันทึกไฟล์กุญแจส่วนตัวและไฟล์ CSR");
				iconLabel.setIcon(new ImageIcon("./res/images/loading.png"));
			});

			// The loop repeats only when the user cancels the directory choice and then answers No
			// to the confirmation. Each pass reuses the one key pair generated above.
			boolean isDone = false;
			do {
				String filePath = new BrowseFile().getDirectory("ระบุที่อยู่สำหรับบันทึกไฟล์กุญแจส่วนตัวและไฟล์ CSR",
						new File(System.getProperty("user.dir")), "Choose");
				// A null path means no directory was chosen.
				if (filePath != null) {
					SaveToFile saveToFile = new SaveToFile();

					// Save Private key
					String keyFileName = Main.applicationID + "_" + DateAndTime.getCurrentTime("yyMMddHHmmss") + ".key";
					saveToFile.savePrivateKeyToFile(keyPair.getPrivate(), filePath, keyFileName);

					CSRGenerator csrGenerator = new CSRGenerator();
					String CN = prop.getProperties("csr.cn");
					String O = prop.getProperties("csr.o");
					String C = prop.getProperties("csr.c");

					// The subject is built as a CN, O, C distinguished name. X500Principal parses
					// it, and its getName() string is then handed to the Bouncy Castle X500Name.
					X500Principal principal = new X500Principal("CN=" + CN + ",O=" + O + ",C=" + C);
					X500Name x500Name = new X500Name(principal.getName());

					// The request is built from the same key pair whose private half was just
					// saved, so the two files belong together.
					byte[] certReq = csrGenerator.genCSRFile(keyPair, x500Name);
					String csrFileName = Main.applicationID + "_" + DateAndTime.getCurrentTime("yyMMddHHmmss") + ".csr";
					CSRGenerator.writeCSRFile(certReq, filePath + File.separator + csrFileName);

					SwingUtilities.invokeLater(() -> textLabel.setText("สร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR เสร็จสมบูรณ์"));
					log.info("สร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR เสร็จสมบูรณ์ (ไฟล์ถูกบันทึกที่ : " + filePath + ")");

					JOptionPane.showMessageDialog(null,
							"<html>บันทึกไฟล์กุญแจส่วนตัวและไฟล์ CSR บนเครื่องคอมพิวเตอร์ของท่านเสร็จสมบูรณ์แล้ว(จบขั้นตอนที่ 1)<br>"
									+ "โปรดเก็บรักษาไฟล์ CSR เพื่อนำไปใช้ในขั้นตอนรับไฟล์ใบรับรองอิเล็กทรอนิกส์(ขั้นตอนที่ 2)</html>",
							"ผลลัพธ์", JOptionPane.INFORMATION_MESSAGE);

					isDone = true;
				} else {
					int confirm = JOptionPane.showConfirmDialog(null,
							"ท่านจำเป็นต้องใช้ไฟล์กุญแจส่วนตัวและไฟล์ CSR ในขั้นตอนต่อไป ท่านยืนยันที่จะไม่บันทึกไฟล์กุญแจส่วนตัวและไฟล์ CSR นี้ใช่หรือไม่ ?",
							"ยืนยัน", JOptionPane.YES_NO_OPTION);
					// "No" reopens the directory chooser, while "Yes" or closing
					// the dialog ends without saving.
					if (confirm == JOptionPane.NO_OPTION) {
						isDone = false;
					} else {
						JOptionPane.showMessageDialog(null,
								"ไฟล์กุญแจส่วนตัวและไฟล์ CSR ไม่ได้ถูกจัดเก็บ กรุณาสร้างกุญแจส่วนตัวและไฟล์ CSR ใหม่อีกครั้ง",
								"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
						isDone = true;
					}
				}
			} while (!isDone);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด",
					javax.swing.JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด",
					javax.swing.JOptionPane.ERROR_MESSAGE);
		} catch (OperatorCreationException e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด",
					javax.swing.JOptionPane.ERROR_MESSAGE);
		} finally {
			// Runs on every exit path, including runtime exceptions, so the panel is always
			// closed.
			closePanel();
		}
	}

	public void closePanel() {
		// The shared frame that JOptionPane uses for dialogs with a null parent is disposed. When
		// called from run, the interrupt only sets the worker thread's own interrupt flag.
		JOptionPane.getRootFrame().dispose();
		genKeyThread.interrupt();
	}
}
