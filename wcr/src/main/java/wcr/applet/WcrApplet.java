/*
 * Runs a browser applet with a masked PIN field and a Logon/Logoff button that logs a user in with
 * a hardware token. init installs missing wrapper libraries, picks a driver whose slot holds a
 * token and starts a thread that polls the slot every 250 ms, calling OnInsertToken or
 * OnRemoveToken as the token comes and goes. On Logon the PIN is checked on the token, and the
 * serial and subject of the token's first certificate are posted to the server. A reply of
 * "db,ticket" is then registered as a session and the page frames are switched. The button label
 * doubles as the logged-in state, and DnPattern carries the certificate subject from
 * CertificateCheck to getCN.
 */
package wcr.applet;

import com.sun.net.ssl.internal.ssl.Provider;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLEncoder;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import lorlaTix.token.Token;
import wcr.token.TokenEnvironment;

public class WcrApplet extends Applet implements MouseListener,Runnable,KeyListener {

	private static final long serialVersionUID = 8180268941873949051L;
	TextField InputTokenPin;
	Button button;
	TokenEnvironment TokenEnv = new TokenEnvironment();
	Token Token = null;
	Thread TokenRemove,TokenInsert;
	AppletContext appletContext; 
	/**
	 * Subject DN of the last certificate checked; written by CertificateCheck and read through
	 * getCN in AuthenticationProcess.
	 */
	String DnPattern;
	ArrayList<String> AvailableDll;
	boolean LogInStat = false;
	
	/**
	 * Written by destroy on the applet thread and read by the polling thread, so volatile makes
	 * the stop visible to the loop.
	 */
	private volatile boolean enableRun = true;
	
	public void init() {
	      
		
		// Registered before installPKCS11WrapperDLL, which passes "https" to installDll, and
		// before any request that SendRequestToServer builds on an https URL.
		Security.addProvider(new Provider());
		System.setProperty("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");
		
		appletContext = this.getAppletContext();
		
		installPKCS11WrapperDLL();
		
		InputTokenPin = new TextField(15);
		// Stays unfocusable until OnInsertToken connects a token.
		InputTokenPin.setFocusable(false);
		InputTokenPin.setEchoChar('*');
		InputTokenPin.addKeyListener(this);
		
		button = new Button();
		button.setFont(new Font("sansserif", Font.BOLD, 14));

		// Any SessionID other than the literal text "null" means the page was served to a
		// logged-in session.
		if(!this.getParameter("SessionID").equals("null")){
			LogInStat = true;
		}
		if(LogInStat == true){
			button.setLabel("Logoff");
			button.setForeground(Color.WHITE);
		    button.setBackground(Color.RED);	
		}
		else{
			button.setLabel("Logon");
			button.setForeground(Color.BLACK);
		    button.setBackground(Color.WHITE);
		    // Logon stays disabled until a token is connected.
		    button.setEnabled(false);
		}
		button.addMouseListener(this);
	    
		setSize(192, 28);
		setLayout(new BorderLayout());
		setBackground(new Color(239, 159, 21));
	    add(InputTokenPin,"West");
	    add(button,"East");
	    
	    if(LogInStat == true){
	    	InputTokenPin.setVisible(false);	
	    }
	    
	    AvailableDll = TokenEnv.FindAvailableDriverToken();
	    
	    if(AvailableDll.size() != 0){
	    	// find a driver that sees a token in its slot
	    	int c;
	    	// Keeps loaded the first driver whose slot reports a token and unloads the rest; with
	    	// three drivers and the token seen by the second, c stops at 1.
	    	for(c=0 ; c<AvailableDll.size() ; c++){
	    		TokenEnv.LoadDll(AvailableDll.get(c));
	    		if(TokenEnv.isTokenOnSlot()){
	    			break;
	    		}
	    		else{
	    			TokenEnv.DestroyModule();
	    		}
	    	}
	    	TokenInsert = new Thread(this);
	    	// c below the list size means a driver saw a token, so it is connected at once before
	    	// polling begins.
	    	if(c < AvailableDll.size()){
	    		
	    		OnInsertToken();
		 	    TokenInsert.start();
		 	    return;
	    	}
	    	
	    	// No driver saw a token, so the first one is loaded and the polling thread waits for
	    	// an insertion through it.
	    	TokenEnv.LoadDll(AvailableDll.get(0));
	    	
    	    TokenInsert = new Thread(this);
 	   	    TokenInsert.start();
	    }
	    else{
	    	ShowAlertMessage("No Any Token Driver install");
	    }
	 }

	public void start() {}

	public void stop() {}

	public void destroy() {
		// The polling loop ends after its current sleep, before the module it polls is unloaded.
		enableRun = false;
		TokenInsert = null;
		TokenRemove = null;
		TokenEnv.DestroyModule();
		TokenEnv = null;
		InputTokenPin = null;
		button = null;
	}
	
	
	
	/**
	 * Enter acts like a click: green marks a pending logon and red a logoff, and both controls
	 * stay disabled while AuthenticationProcess runs on the event thread.
	 */
	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
 		if( key == KeyEvent.VK_ENTER ){
 			
 			if( button.getLabel() == "Logon" ){
 				button.setBackground(Color.GREEN);		
 			}
 			else{
 				button.setBackground(Color.red);		
 			}
 			button.setEnabled(false);
  			InputTokenPin.setEnabled(false);
 
 			AuthenticationProcess();
  			
 			InputTokenPin.setEnabled(true);
  			button.setEnabled(true);
 		}	
	}

	/**
	 * Restores the idle colour once Enter is released.
	 */
	public void keyReleased(KeyEvent arg0) {
		int key = arg0.getKeyCode();
 		if( key == KeyEvent.VK_ENTER ){
 			
 			if( button.getLabel() == "Logon" ){
 				button.setBackground(Color.WHITE);		
 			}
 			else{
 				button.setBackground(Color.red);		
 			}
 		}			
	}

	public void keyTyped(KeyEvent arg0) {}

	@Override
	public void mouseClicked(MouseEvent arg0) {
		button.setEnabled(false);
		InputTokenPin.setEnabled(false);
 			
		AuthenticationProcess();
 			
		InputTokenPin.setEnabled(true);
 		button.setEnabled(true);			
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
		if( button.getLabel() == "Logon" ){
			button.setBackground(Color.GREEN);		
		}
		else{
			button.setBackground(Color.red);		
		}			
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
		if( button.getLabel() == "Logon" ){
			button.setBackground(Color.WHITE);		
		}
		else{
			button.setBackground(Color.RED);		
		}				
	}

	@Override
	public void mousePressed(MouseEvent arg0) {}

	@Override
	public void mouseReleased(MouseEvent arg0) {}

	/**
	 * Removal is checked only while the slot is active and insertion only while it is not. An
	 * interrupt is printed and the loop goes on, so only enableRun stops it.
	 */
	@Override
	public void run() {
		
		// poll the slot for token insertion and removal
		while(enableRun){
			if(TokenEnv.isSlotActive()){
				if ( TokenEnv.TokenRemoveListener() ){
					
					OnRemoveToken();
	
					System.out.println("remove token");
				}
			}
			else{
				System.out.println("check token is not slot active");
				if(TokenEnv.TokenInsertListener()){
					OnInsertToken();
				}
			}
			try {
				Thread.sleep(250);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Shares the instance lock with OnRemoveToken, so a login and a removal cleanup never run at
	 * the same time. Nothing happens unless the slot is active.
	 */
	public synchronized void AuthenticationProcess(){
		
		if(TokenEnv.isSlotActive()){
			if( button.getLabel() == "Logon" ){
				
				Token.IsUserPinLock();
				// A null result means the PIN was accepted; otherwise it names the token error,
				// and only the locked and incorrect cases show a message.
				String TokenException = Token.Authentication(InputTokenPin.getText());
				if( TokenException == null ){
					// Takes the first certificate the token returns, or null when there is none.
					X509Certificate Cert = Token.getCertificate().stream().findFirst().orElse(null);
					if ( Cert == null ){
						ShowAlertMessage("No Certificate In Token, Please Remove Token");
						button.setEnabled(false);
						InputTokenPin.setFocusable(false);
						
					}
					else{
						String ServerResponse = CertificateCheck(Cert);
						System.out.println("ServerResponse:"+ServerResponse);
						// Any "Error:" marker fails the login; "Error:Revoked" shows "Revoked,
						// Please Remove Token". The controls stay off until OnRemoveToken resets
						// them.
						if(ServerResponse.indexOf("Error:")>= 0){
							ShowAlertMessage(ServerResponse.substring(ServerResponse.indexOf("Error:")+6)+", Please Remove Token");
							button.setEnabled(false);
							InputTokenPin.setFocusable(false);
						}
						else{
							
							// getCN reads DnPattern, which CertificateCheck has just set.
							login(ServerResponse,getCN(DnPattern));
						}
					}
				}
				else if( TokenException.equals("CKR_PIN_LOCKED") ){
					ShowAlertMessage("Etoken password is blocked");
				}
				else if( TokenException.equals("CKR_PIN_INCORRECT") ){
					ShowAlertMessage("Authentication Failed");
				}
			}
			else{
				logout();
			}
		}
	}
	 
	/**
	 * Pass 0 tries the driver already loaded, and pass i unloads it and loads AvailableDll[i-1],
	 * so two drivers give three attempts. A token is accepted only with a manufacturer. Token may
	 * still hold a result without one, and the check below tests only for null.
	 */
	public void OnInsertToken(){
		
		int i = 0;
		for(i=0;i<=AvailableDll.size();i++){
			if(i > 0){
				TokenEnv.DestroyModule();
				TokenEnv.LoadDll(AvailableDll.get(i-1));
			}
			Token = TokenEnv.ConnectToken();
			if( (Token != null) && (Token.getManufacture() != null) ){
				break;
			}
		}
		
		if( Token != null ){
			InputTokenPin.setFocusable(true);
			InputTokenPin.requestFocusInWindow();
			button.setEnabled(true);
		}
		else{
			ShowAlertMessage("No token driver match for this token");
		}
	}
	
	/**
	 * Resets the UI to logged out, ends the server session and clears the slot flag, so polling
	 * goes back to waiting for an insertion.
	 */
	public synchronized void OnRemoveToken(){
		ShowAlertMessage("Token Remove");
		InputTokenPin.setVisible(true);
		InputTokenPin.setText("");
		InputTokenPin.setFocusable(false);
		button.setLabel("Logon");
		button.setForeground(Color.BLACK);
		button.setBackground(Color.WHITE);
		button.setEnabled(false);
		
		validate();
		DestroySession();
		Token = null;
		TokenEnv.ClearSlotActive();
		OpenWeb("menu_first.jsp","content_first.jsp");
	}
	
	/**
	 * The server session is registered before the frames move to the start page.
	 */
	public void login(String ServerResponse,String Cert_CN){
		
		RegisterSession(ServerResponse,Cert_CN);
		InputTokenPin.setFocusable(false);
		InputTokenPin.setVisible(false);
		button.setLabel("Logoff");
		button.setForeground(Color.WHITE);
		button.setBackground(Color.RED);
		validate();
		OpenWeb("menu.jsp","content.jsp?page=startPage");
	}
	
	/**
	 * The PIN field stays focusable because the token is still inserted. The server session is
	 * ended before the token session.
	 */
	public void logout(){
		InputTokenPin.setVisible(true);
		InputTokenPin.setText("");
		InputTokenPin.setFocusable(true);
		button.setLabel("Logon");
		button.setForeground(Color.BLACK);
		button.setBackground(Color.WHITE);
		validate();
		DestroySession();
		Token.LogoutSession();
		
		OpenWeb("menu_first.jsp","content_first.jsp");
	}
	
	public void installPKCS11WrapperDLL(){
		
		for(int i=0;i<WcrAppletConst.PKCS11WrapperDLL.length;i++){
			
			// Looks in system32 under the windir folder, and only missing libraries are installed.
			File file = new File(System.getenv("windir")+"\\system32\\"+WcrAppletConst.PKCS11WrapperDLL[i]);
			if (!file.exists()) {       
				TokenEnvironment.installDll(WcrAppletConst.PKCS11WrapperDLL[i], "https");
			}	
		}
	}
	
	public void OpenWeb(String MenuPage,String DetailPage){
		
		URL urlMenuFrame = null;
		URL urlDetailFrame = null;
		URL urlBase = this.getCodeBase();
		// Pages resolve from the codebase's parent: ".../app/applet/" with "../menu.jsp" gives
		// ".../app/menu.jsp".
		MenuPage = "../"+MenuPage;
		DetailPage = "../"+DetailPage;

		try {
			urlMenuFrame = new URL(urlBase, MenuPage);
			urlDetailFrame = new URL(urlBase, DetailPage);
		} catch (MalformedURLException e) {}

		appletContext.showDocument(urlMenuFrame, "menu");
		appletContext.showDocument(urlDetailFrame, "detail");
	}
	
	public void ShowAlertMessage(String Message){
		
		// Lets the URL constructor accept the javascript scheme; its openConnection just returns
		// null.
		URLStreamHandler streamHandler = new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				return null;
			}
		};
		
		// escape the text so it stays inside the JavaScript string literal
		String safeMessage = String.valueOf(Message).replace("\\", "\\\\").replace("'", "\\'");
		
		try {
			this.getAppletContext().showDocument(
					new URL(null, "javascript:alert('"+safeMessage+"');", streamHandler));
		} catch (MalformedURLException e){}
	}
	
	public String CertificateCheck(X509Certificate Cert){

		// Side effect: stores the subject for the later getCN call.
		DnPattern = Cert.getSubjectDN().toString();
		BigInteger CertSerial = Cert.getSerialNumber();
    	
		
		// Fields are joined with "&&"; the reply is the server text or an "Error:" message.
		String param="CertSerial="+encodeParam(String.valueOf(CertSerial))+"&&DnPattern="+encodeParam(DnPattern);
		return SendRequestToServer("https",param, "CertCheck");
	}
	
	public boolean IsCertValid(X509Certificate Cert){

		try{
			// Checks the certificate against the current time.
			Cert.checkValidity();
		}
		catch( CertificateExpiredException | CertificateNotYetValidException e){
			return false;
		}
		return true;
	}
	
	public void RegisterSession(String ServerResponse,String CN){
		
		// Expects "db,ticket"; "CADB,T123" gives db CADB and Ticket T123. A reply without a comma
		// throws ArrayIndexOutOfBoundsException.
		String[] ResponseText=ServerResponse.split(",");
		String CaDbName = ResponseText[0];
		String Ticket = ResponseText[1];
		
		String param = "login=true";
		param += "&&Ticket="+encodeParam(Ticket);
		param += "&&db="+encodeParam(CaDbName);
		param += "&&cn="+encodeParam(CN);
		
		SendRequestToServer("https",param, "wcrsession.jsp");
	}
	
	private static String encodeParam(String value){
		try {
			// Null becomes the text "null". UTF-8 is always supported, so the checked exception is
			// rethrown unchecked.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getCertOrganize(String DnPattern){
		
		// Lower case is tried before upper case, and the value runs to the next comma or to the
		// end; "CN=Ann, O=Acme, C=TH" gives "Acme", and null comes back when neither form is
		// found.
		int start = DnPattern.indexOf("o=");
		if ( start < 0 ){
			start = DnPattern.indexOf("O=");
			if(start < 0){
				return null;
			}
		}
			
		int end = DnPattern.indexOf(",", start);
		if ( end < 0 ){
			end = DnPattern.length();
		}
		return DnPattern.substring((start+2), end);
	}
	
	public String getCN(String DnPattern){
		
		// "CN=Ann Lee, O=X" gives "Ann Lee"; null comes back when neither case is found.
		int start = DnPattern.indexOf("cn=");
		if ( start < 0 ){
			start = DnPattern.indexOf("CN=");
			if(start < 0){
				return null;
			}
		}
			
		int end = DnPattern.indexOf(",", start);
		if ( end < 0 ){
			end = DnPattern.length();
		}
		return DnPattern.substring((start+3), end);
	}
	
	public void DestroySession(){
		
		String param = "login=false";
		SendRequestToServer("https",param, "wcrsession.jsp");
	}
	
	private String SendRequestToServer(String Protocol,String param,String RequestPage){

		String MyHost = WcrAppletConst.WcrServerDomainName+"/"+"wee";
		
		URL url = null;
		String ResponseMessage = "";
		try {
			url = new URL(Protocol + "://"+MyHost+"/"+RequestPage);
		} catch (MalformedURLException e1) {
			System.out.println("Error URL");
		}
 
		try {
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDefaultUseCaches(false);
			
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The encoded parameters are ASCII, so the character count equals the bytes writeBytes
			// sends.
			con.setRequestProperty("Content-length", (param.length()) + "");
			con.connect();
			
			try (DataOutputStream outStream = new DataOutputStream(con.getOutputStream())) {
				outStream.writeBytes(param);
				outStream.flush();
			}
			
			String buffer;
			try (DataInputStream inStream = new DataInputStream(con.getInputStream())) {
				// Lines are joined without separators.
				while ((buffer = inStream.readLine()) != null) {
					ResponseMessage += buffer;
				}
			}
			
			System.out.println("Response:"+ResponseMessage);
			
			return ResponseMessage;
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Error connect");
			// a failed request is an error to the caller, not an empty answer
			ResponseMessage = "Error:Server connection failed";
		}
		return ResponseMessage;
	}	
}
