/*
 * Installs an X.509 certificate from a file onto a PKCS#11 token slot on a background thread,
 * showing progress in two labels. The constructor stores the slot list, 1-based slot choice and
 * password, then starts run(), which logs in, reads the certificate, and returns early if a
 * certificate with that serial number is already present. Otherwise it finds the RSA private key
 * whose modulus and exponent match the certificate's public key and imports the certificate under
 * that key's label. Afterwards it logs out, resets the certificate and token panels held by
 * MainFrame, and switches the main card layout according to Main.applicationType.
 */
package lorlaTix.panel;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lorlaTix.Main;
import lorlaTix.frame.MainFrame;
import lorlaTix.token.Token;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class P11InstallCertPanel extends javax.swing.JPanel implements Runnable{
	/**
	 * Takes the logger name from the current stack frame, which is the class being initialised.
	 */
	final static Logger log = LoggerFactory.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
	Thread installCertThread; 

	/**
	 * Treated as 1-based: run() reads slots[selectedSlot-1], so the default 0 would index -1.
	 */
	int selectedSlot = 0;
	String password = null;
	Slot[] slots;

	/**
	 * The worker thread starts as soon as the fields are set, so building the panel starts the
	 * installation at once.
	 */
	public P11InstallCertPanel(Slot[] slots,int selectedSlot,String password) {
		this.initComponents();
		this.selectedSlot = selectedSlot;
		this.password = password;
		this.slots = slots;
		
		installCertThread = new Thread(this);
		installCertThread.start();
	}

	private void initComponents() {
		this.iconLabel = new javax.swing.JLabel();
		this.textLabel = new javax.swing.JLabel();

		this.iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.textLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); 
		this.textLabel.setForeground(new java.awt.Color(102, 102, 102));
		this.textLabel.setHorizontalAlignment(SwingConstants.CENTER);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(iconLabel, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE).addComponent(textLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(iconLabel, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(textLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE).addContainerGap(33, Short.MAX_VALUE)));
	}

	@Override
	public void run() {
		// The labels are changed on the event thread; the token and file work stays on this thread.
		SwingUtilities.invokeLater(() -> {
			iconLabel.setIcon(new javax.swing.ImageIcon("./res/images/loading.gif"));
			textLabel.setText("กำลังติดตั้งใบรับรองอิเล็กทรอนิกส์");
		});
		Token token;
		try {
			// An invalid slot index throws ArrayIndexOutOfBoundsException here, which this catch
			// does not handle.
			token = new Token(slots[selectedSlot-1]);
		} catch (TokenException e) {
			log.error(e.getMessage(),e);
			JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			this.closePanel();
			return;
		}

		RSAPrivateKey RSAPrivatekey;
		String RSAPublicKeyAlias;
		iaik.pkcs.pkcs11.objects.Object[] privateKeyObject;

		// A null result means the login succeeded; any other value is treated as a wrong password.
		String authenPassResult = token.Authentication(this.password);
		if(authenPassResult == null){
			try {
				X509Certificate Cert;
				// The certificate path is read from the text field of the shared
				// MainFrame.p11CertPanel, so that panel must already hold a path.
				try (FileInputStream fis=new FileInputStream(MainFrame.p11CertPanel.certPathTextField.getText())) {
					Cert = new X509Certificate(fis);
				}

				//Check if certificate is added to HSM
				X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
				// The template carries only the serial number, so any certificate object with an
				// equal serial counts as already installed.
				certTemplate.getSerialNumber().setByteArrayValue(Cert.getSerialNumber().toByteArray());

				iaik.pkcs.pkcs11.objects.Object[] certObject = token.FindObject(certTemplate); 
				if(certObject == null) {
					// Find Private Key which match with certificate
					RSAPrivateKey searchTemplate = new RSAPrivateKey();
					// An empty RSA key template matches any RSA private key; this first search
					// only checks that the token holds one before the matching search.
					privateKeyObject = token.FindObject(searchTemplate);
					if(privateKeyObject != null) {
						RSAPublicKey Pk = (RSAPublicKey)Cert.getPublicKey();

						//Convert Two complement to sign magnitude bit
						BigInteger twoComplementModulus=  new BigInteger(Pk.getModulus().toByteArray());
						twoComplementModulus = twoComplementModulus.subtract(new BigInteger("1",2));
						int i=0;
						while(i<(twoComplementModulus.bitLength()-1)){
							twoComplementModulus = twoComplementModulus.flipBit(i);
							i=i+1;
						}
						String SignNumericModulusStr=twoComplementModulus.toString(2);
						String ModulusMagnitude = SignNumericModulusStr.substring(1);
						char ModulusSign = SignNumericModulusStr.charAt(0);
						BigInteger SignNumericModus = new BigInteger(ModulusMagnitude,2);
						if(ModulusSign=='1'){
							SignNumericModus = SignNumericModus.negate();
						}

						//Set Public Key To Search Template
						searchTemplate.getModulus().setByteArrayValue(SignNumericModus.toByteArray());
						searchTemplate.getPublicExponent().setByteArrayValue(Pk.getPublicExponent().toByteArray());

						privateKeyObject = token.FindObject(searchTemplate);

						if(privateKeyObject != null) {
							// Only the first matching key is used; its label becomes the alias
							// passed to ImportCertificate.
							RSAPrivatekey = (RSAPrivateKey) privateKeyObject[0];
							RSAPublicKeyAlias=  RSAPrivatekey.getLabel().toString();

							// Only CKR_TEMPLATE_INCONSISTENT leads to the registry writes and
							// one more import. If that import fails too, or with any other code,
							// the TokenException goes to the outer catch.
							boolean shouldRetry = true, registryAdded = false;
							do {
							    try {
									token.ImportCertificate(RSAPublicKeyAlias,true,Cert);
							        shouldRetry = false;
							    } catch (TokenException e) {
									e.printStackTrace();
									// The registryAdded flag limits the registry change and retry
									// to a single pass, so the loop runs at most twice.
									if(e.getMessage().equalsIgnoreCase("CKR_TEMPLATE_INCONSISTENT") && !registryAdded){
							    		try {
											addTokenRegistry();
											registryAdded = true;
											shouldRetry = true;
										} catch (InterruptedException e1) {
											throw e;
										}
									}
									else {
										throw e;
									}
							    }
							} while (shouldRetry);

							//Certificate is installed
							SwingUtilities.invokeLater(() -> {
								textLabel.setText("ติดตั้งใบรับรองอิเล็กทรอนิกส์ในอุปกรณ์เสร็จสมบูรณ์");
								iconLabel.setIcon(new javax.swing.ImageIcon("./res/images/loading.png"));
							});
							log.info("ติดตั้งใบรับรองอิเล็กทรอนิกส์ในอุปกรณ์เสร็จสมบูรณ์");
							JOptionPane.showMessageDialog(null, "ติดตั้งใบรับรองอิเล็กทรอนิกส์ในอุปกรณ์เสร็จสมบูรณ์", "ผลลัพธ์", JOptionPane.INFORMATION_MESSAGE);
						}
						else {
							// Certificate does not match any private key stored on the token
							log.error("ใบรับรองอิเล็กทรอนิกส์ที่นำเข้าไม่สอดคล้องกับคู่กุญแจที่ถูกจัดเก็บอยู่ในอุปกรณ์");
							JOptionPane.showMessageDialog(null, "ใบรับรองอิเล็กทรอนิกส์ที่นำเข้าไม่สอดคล้องกับคู่กุญแจที่ถูกจัดเก็บอยู่ในอุปกรณ์", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
						}
					}
					else {
						log.error("ไม่พบกุญแจส่วนตัวถูกจัดเก็บอยู่ภายในอุปกรณ์");
						JOptionPane.showMessageDialog(null, "ไม่พบกุญแจส่วนตัวถูกจัดเก็บอยู่ในอุปกรณ์", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
					}
				}
				else {
					// Certificate is already installed
					log.error("ใบรับรองอิเล็กทรอนิกส์ถูกติดตั้งอยู่ในอุปกรณ์(Token/HSM) เรียบร้อยแล้ว");
					JOptionPane.showMessageDialog(null, "ใบรับรองอิเล็กทรอนิกส์ถูกติดตั้งอยู่ในอุปกรณ์เรียบร้อยแล้ว", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				}
			} catch (TokenException e) {
				e.printStackTrace();
				// Both branches do the same work, logging and showing the exception message.
				if(e.getEncapsulatedException() != null && "iaik.pkcs.pkcs11.wrapper.PKCS11Exception: 0x81000001".equalsIgnoreCase(e.getEncapsulatedException().getMessage())){
					log.error(e.getMessage(),e);
					JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				}
				else {
					log.error(e.getMessage(),e);
					JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				log.error(e.getMessage(),e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				log.error(e.getMessage(),e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				log.error(e.getMessage(),e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (IOException e) {
				e.printStackTrace();
				log.error(e.getMessage(),e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			} catch (CertificateException e) {
				e.printStackTrace();
				log.error(e.getMessage(),e);
				JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			}finally{
				token.LogoutSession();
				MainFrame.p11TokenPanel.stopTokenThread();
				SwingUtilities.invokeLater(() -> {
					MainFrame.p11CertPanel.clearComponent();

					MainFrame.p11TokenPanel.clearPanelConponent();

					// Any applicationType other than these two values leaves the current card
					// shown.
					if(Main.applicationType.equals("NEW")) {
						Main.mf.switchCardLayout("newCertPanelCard");
					}
					else if(Main.applicationType.equals("REN")) {
						Main.mf.switchCardLayout("renewCertPanelCard");
					}
				});
				this.closePanel();
			}
		}else{
			// No session cleanup is done here because the login failed.
			JOptionPane.showMessageDialog(null, "พาสเวิร์ดของอุปกรณ์ไม่ถูกต้อง", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
			this.closePanel();
		}
	}
	
	/**
	 * Runs two reg commands that set DWORD values under a 64-bit HKEY_LOCAL_MACHINE key, waiting
	 * for each process to finish. It then pauses one second before the import is tried again. It
	 * needs Windows and rights to write to that key.
	 */
	private void addTokenRegistry() throws IOException, InterruptedException {
		String cmd = "reg add \"HKEY_LOCAL_MACHINE\\SOFTWARE\\SafeNet\\Authentication\\SAC\\General\" /v \"TolerantX509Attributes\" /t REG_DWORD /d \"0x00000002\" /f /reg:64";
		Process p = Runtime.getRuntime().exec(cmd);
		p.waitFor(); 
		
		cmd = "reg add \"HKEY_LOCAL_MACHINE\\SOFTWARE\\SafeNet\\Authentication\\SAC\\General\" /v \"ApiMode\" /t REG_DWORD /d \"0x00000002\" /f /reg:64";
		p = Runtime.getRuntime().exec(cmd);
		p.waitFor();
		Thread.sleep(1000);
	}

	/**
	 * Disposes JOptionPane's shared root frame, the default owner of the dialogs shown with a null
	 * parent.
	 */
	public void closePanel(){
		JOptionPane.getRootFrame().dispose();
	}

	/**
	 * Created in initComponents and updated only through SwingUtilities.invokeLater from run().
	 */
	private javax.swing.JLabel iconLabel;
	private javax.swing.JLabel textLabel;
}
