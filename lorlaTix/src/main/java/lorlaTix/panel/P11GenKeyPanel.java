/*
 * A Swing panel whose constructor starts a worker thread that opens the chosen PKCS#11 slot,
 * authenticates with the given password, generates a key pair on the token, builds a PKCS#10
 * request from subject values in the properties, and asks the user where to save it. Label changes
 * go through SwingUtilities.invokeLater, while the token calls and dialogs run on the worker
 * thread. When authentication succeeds, the finally block then logs out, stops the token panel's
 * thread, switches the main card and disposes the shared dialog frame.
 */
package lorlaTix.panel;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.x509.X509ExtensionException;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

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
import lorlaTix.frame.MainFrame;
import lorlaTix.pkcs10.CSRGenerator;
import lorlaTix.properties.PropertiesManagement;
import lorlaTix.token.Token;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P11GenKeyPanel extends JPanel implements Runnable {

	/**
	 * Index 1 of the stack trace is this class's static initializer, so the logger takes this
	 * class's name.
	 */
	static final Logger log = LoggerFactory.getLogger(Thread.currentThread()
			.getStackTrace()[1].getClassName());

	/**
	 * Worker that runs run(); it is started at the end of the constructor.
	 */
	Thread genKeyThread;
	/**
	 * Slot number counted from 1; run() reads slots[selectedSlot - 1], so 1 picks slots[0].
	 */
	int selectedSlot = 0;
	String password = null;
	Slot[] slots;

	public P11GenKeyPanel(Slot[] _slots, int _selectedSlot, String _password) {

		// The labels must exist before the worker starts, because run() touches them straight
		// away.
		this.initComponents();
		selectedSlot = _selectedSlot;
		password = _password;
		slots = _slots;
		genKeyThread = new Thread(this);
		genKeyThread.start();

	}

	@Override
	public void run() {

		Token token = null;
		
		// ***********************
		// Set GenKeyPanel layout
		// ***********************
		// The labels are changed on the event thread; the token work stays on this thread.
		SwingUtilities.invokeLater(() -> {
			iconLabel.setIcon(new ImageIcon("./res/images/loading.gif"));
			textLabel.setText("กำลังสร้างคู่กุญแจและไฟล์ CSR");
		});
		String authenPassResult = null;
		try {
			// If the token cannot be opened, an error dialog is shown and the panel closes. No
			// logout, thread stop or card switch happens on this path.
			token = new Token(slots[selectedSlot - 1]);
		} catch (TokenException e) {
			log.error(e.getMessage(), e);
			JOptionPane.showMessageDialog(null, e.getMessage(),
					"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			closePanel();
			return;
		}
		// A null result is treated as a successful login. Any other value goes to the
		// wrong-password branch at the end.
		authenPassResult = token.Authentication(password);
		
		if (authenPassResult == null) {

			try {

				PropertiesManagement prop = new PropertiesManagement();
				CSRGenerator csrGenerator = new CSRGenerator();

				// The key alias is the application ID plus a yyMMddHHmmss timestamp, for example
				// ID_250101093005.
				String keyAlias = Main.applicationID + "_"
						+ DateAndTime.getCurrentTime("yyMMddHHmmss");

				String CN = prop.getProperties("csr.cn");
				String O = prop.getProperties("csr.o");
				String C = prop.getProperties("csr.c");
				// keySize comes from the properties as text. A non-numeric value throws
				// NumberFormatException before any key is generated.
				KeyPair RSAKeyPair = token.GenerateKey(keyAlias,
						Integer.parseInt(prop.getProperties("keySize")), true);
				// The subject is built in the order CN, O, C from the csr.cn, csr.o and csr.c
				// properties.
				Name subject = new Name();
				subject.addRDN(ObjectID.commonName, CN);
				subject.addRDN(ObjectID.organization, O);
				subject.addRDN(ObjectID.country, C);

				// The request is produced using the freshly generated pair and the open token
				// session.
				CertificateRequest certReq = csrGenerator.genCSRFile(subject,
						RSAKeyPair, token);
				// The file name takes its own timestamp, so it can differ from the key alias if a
				// second passes between the two calls.
				String fileName = Main.applicationID + "_"
						+ DateAndTime.getCurrentTime("yyMMddHHmmss") + ".csr";

				// The loop ends on either of two paths. One is a successful write. The other is
				// the user confirming with Yes that the file should not be saved.
				boolean isDone = false;
				// write CSR
				do {

					SwingUtilities.invokeLater(() -> {
						textLabel.setText("บันทึกไฟล์ CSR");
						iconLabel.setIcon(new ImageIcon(
								"./res/images/loading.png"));
					});

					// A null path means the directory chooser was left without a choice.
					String filePath = new BrowseFile().getDirectory(
							"ระบุที่อยู่สำหรับบันทึกไฟล์ CSR", new File(
									System.getProperty("user.dir")), "Choose");

					if (filePath != null) {

						filePath = filePath + File.separator + fileName;
						CSRGenerator.writeCSRFile(certReq, filePath);
						SwingUtilities.invokeLater(() -> textLabel.setText("สร้างคู่กุญแจและไฟล์ CSR เสร็จสมบูรณ์"));
						log.info("สร้างคู่กุญแจและไฟล์ CSR เสร็จสมบูรณ์ (ไฟล์ถูกบันทึกที่ : "
								+ filePath + ")");

						
						JOptionPane
								.showMessageDialog(
										null,
										"<html>ท่านได้สร้างคู่กุญแจในอุปกรณ์ (Token/HSM) "
												+ "และบันทึกไฟล์ CSR บนเครื่องคอมพิวเตอร์ของท่านเสร็จสมบูรณ์แล้ว(จบขั้นตอนที่ 1)<br>"
												+ "โปรดเก็บรกษาไฟล์ CSR เพื่อนำไปใช้ในขั้นตอนรับไฟล์ใบรับรองอิเล็กทรอนิกส์(ขั้นตอนที่ 2)</html>",
										"ผลลัพธ์", JOptionPane.INFORMATION_MESSAGE);

						// Only this branch writes the file. The else branch either asks again or
						// gives up.
						isDone = true;

					} else {

						// select no for select file for write
						if (JOptionPane
								.showConfirmDialog(
										null,
										"ท่านจำเป็นต้องใช้ไฟล์ CSR เพื่อรับไฟล์ใบรับรองอิเล็กทรอนิกส์ในขั้นตอนต่อไป "
												+ " ท่านยืนยันที่จะไม่บันทึกไฟล์ CSR นี้ ใช่หรือไม่ ?",
										"ยืนยัน", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {

							// Answering No means the user still wants to save, so the loop reopens
							// the chooser.
							isDone = false;
						} else {

							JOptionPane.showMessageDialog(
									null,
									"ไฟล์ CSR ไม่ได้ถูกจัดเก็บ กรุณาสร้างคู่กุญแจและไฟล์ CSR ใหม่อีกครั้ง",
									"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
							// Answering Yes ends the loop without writing. The key pair stays on
							// the token.
							isDone = true;
						}
					}
				} while (isDone != true);

			} catch (TokenException e) {

				// Unlike the later handlers, this one has no return. That changes nothing, because
				// the finally block runs either way and nothing follows the try.
				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (NumberFormatException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;

			} catch (FileNotFoundException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (NoSuchAlgorithmException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;

			} catch (IOException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (InvalidKeyException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (X509ExtensionException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (InvalidKeySpecException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (SignatureException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (CodingException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;
			} catch (PKCSException e) {

				e.printStackTrace();
				log.error(e.getMessage(), e);
				JOptionPane.showMessageDialog(null, e.getMessage(),
						"ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				return;
			} finally {

				// clear all internal devices
				token.LogoutSession();
				// The token panel's thread is stopped from the worker thread. Clearing its
				// components is posted to the event thread.
				MainFrame.p11TokenPanel.stopTokenThread();
				SwingUtilities.invokeLater(() -> {
					MainFrame.p11TokenPanel.clearPanelConponent();
					// Only "NEW" and "REN" switch the card; any other application type leaves the
					// current card showing.
					if (Main.applicationType.equals("NEW")) {

						Main.mf.switchCardLayout("newCertPanelCard");
					} else if (Main.applicationType.equals("REN")) {

						Main.mf.switchCardLayout("renewCertPanelCard");
					}
				});

				// script for close this loading form
				closePanel();
			}

		} else {

			// The wrong-password path closes the panel without logging out or switching cards.
			JOptionPane
					.showMessageDialog(
							null,
							"พาสเวิร์ดของอุปกรณ์ไม่ถูกต้อง", "ข้อผิดพลาด",
							JOptionPane.ERROR_MESSAGE);
			closePanel();
		}

	}



	/**
	 * Disposes the shared JOptionPane root frame.
	 */
	public void closePanel() {
		javax.swing.JOptionPane.getRootFrame().dispose();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		// Two centred labels form the whole form: an icon above a status line.
		iconLabel = new JLabel();
		textLabel = new JLabel();

		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);

		textLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		textLabel.setForeground(new Color(102, 102, 102));
		textLabel.setHorizontalAlignment(SwingConstants.CENTER);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally both labels span the panel between container gaps, and the icon's preferred
		// width is 380.
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.LEADING)
												.addComponent(iconLabel,
														GroupLayout.DEFAULT_SIZE,
														380,
														Short.MAX_VALUE)
												.addComponent(textLabel,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE))
								.addContainerGap()));
		// Vertically the icon is fixed at 150 pixels and the text at 25, with a trailing gap that
		// is at least 33 and can grow.
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(iconLabel,
										GroupLayout.PREFERRED_SIZE, 150,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(textLabel,
										GroupLayout.PREFERRED_SIZE, 25,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap(33, Short.MAX_VALUE)));
	}// </editor-fold>

	// Variables declaration - do not modify
	private JLabel iconLabel;
	/**
	 * run() updates both labels through invokeLater.
	 */
	private JLabel textLabel;
	// End of variables declaration
}
