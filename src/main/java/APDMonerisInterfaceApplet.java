/*
 * Sets up a browser applet for card payments through a pin pad. On init it reads merchant and
 * pin-pad settings from its page parameters, downloads three native libraries from its code base
 * into a .activenet folder under the user's home, and loads the bridge library. It then registers
 * that folder with native code and initializes device keys unless a marker cookie says this was
 * already done. A caller gets a ClientRequest from APDStartTransaction, which copies the stored
 * settings into it, then fills the order fields and calls one of its process methods. That method
 * sets the tender and transaction type and hands the request to the native submitTransaction,
 * which returns an AMSResponse, or null when there is no response or an error is thrown.
 */
import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;

import netscape.javascript.JSObject;

/**
 * Settings fields are filled once in init and read by APDStartTransaction; each request gets its
 * own copy of them, so changing a field later affects only requests started afterward.
 */
public class APDMonerisInterfaceApplet extends Applet
{
	/**
	 * Set only by start and returned by APDIsReady; init leaves it false, so a caller polling
	 * APDIsReady sees true only after the applet has been initialized and started.
	 */
	private boolean applet_is_ready = false;

	/**
	 * Receives the library folder with a trailing backslash and the logging flag; init calls it
	 * after loading the bridge library and ignores the returned int.
	 */
	native int registerAssemblyHandler(String location, boolean writeToLog);

	/**
	 * Tender types written into ClientRequest by its process methods: sale, refund and void pick
	 * debit or card from a flag, auth and capture always use the card value, and wallet save uses
	 * the wallet value.
	 */
	public static String TENDER_TYPE_CC = "CC_RETAIL";
	public static String TENDER_TYPE_DEBIT_CARD = "DEBIT";
	public static String TENDER_TYPE_WALLET = "WALLET";

	/**
	 * Transaction types, each set by its matching ClientRequest process method; refunds use the
	 * other-card credit value rather than the plain credit value.
	 */
	public static String TRANSACTION_TYPE_SALE = "SALE";
	public static String TRANSACTION_TYPE_CREDIT = "CREDIT";
	public static String TRANSACTION_TYPE_CREDIT_OTHER_CARD = "CREDITOTHER";
	public static String TRANSACTION_TYPE_AUTH = "AUTH";
	public static String TRANSACTION_TYPE_CAPTURE = "CAPTURE";
	public static String TRANSACTION_TYPE_VOID = "VOID";
	public static String TRANSACTION_TYPE_VOIDOFCREDIT = "VOIDOFCREDIT";
	public static String TRANSACTION_TYPE_SAVE = "SAVE";

    /**
     * Private because only ClientRequest.initializeDevice uses it, which init reaches through
     * initDeviceKeys.
     */
    private static String TRANSACTION_TYPE_INIT_DEVICE = "INIT";
    
    /**
     * Filled in init from the applet parameters of the same names; the AMS port and timeout and
     * the three pin-pad timeouts are parsed as decimal integers, and WriteToLog is true only for
     * the value yes in any letter case.
     */
    String TerminalLocationAddress = null;
    String TerminalLocationCity = null;
    String TerminalLocationState = null;
    String TerminalLocationZIP = null;
    String CardAcceptorName = null;
    String MerchantDescriptor = null;
    String MerchantUser = null;
    String MerchantPassword = null;
    String AMSURL = null;
    int AMSPort = 0;
    int AMSTimeout = 0;
    String TerminalNumber = null;
    String USBPortName = null;
    int PinpadDataEntryTimeout = 0;
    int PinpadPINEntryTimeout = 0;
	int PinpadSwipeCardTimeout = 0;
	boolean WriteToLog = false;
	/**
	 * Not read from a parameter: init sets it to the .activenet folder under the user's home, the
	 * same folder the libraries are copied into.
	 */
	String LogLocation = null;
	
	/**
	 * Receives the ClientRequest itself as an Object; ClientRequest.doSubmitTransaction calls it
	 * and turns any thrown error into a null result.
	 */
	native AMSResponse submitTransaction (Object _clientRequest);

	/**
	 * Builds a fresh request preloaded with the settings read in init; the caller still has to set
	 * order fields such as amount and order ID before calling a process method. If parsing in init
	 * stopped partway, the settings after the failing one reach the request as null, 0 or false.
	 */
	public ClientRequest APDStartTransaction ()
	{
		ClientRequest request = new ClientRequest();
		request.setTerminalLocationAddress(TerminalLocationAddress);
		request.setTerminalLocationCity(TerminalLocationCity);
		request.setTerminalLocationState(TerminalLocationState);
		request.setTerminalLocationZIP(TerminalLocationZIP);
		request.setCardAcceptorName(CardAcceptorName);
		request.setMerchantDescriptor(MerchantDescriptor);
		request.setMerchantUser(MerchantUser);
		request.setMerchantPassword(MerchantPassword);
		request.setAMSURL(AMSURL);
		request.setAMSPort(AMSPort);
		request.setAMSTimeout(AMSTimeout);
		request.setTerminalNumber(TerminalNumber);
		request.setUSBPortName(USBPortName);
		request.setPinpadDataEntryTimeout(PinpadDataEntryTimeout);
		request.setPinpadPINEntryTimeout(PinpadPINEntryTimeout);
		request.setPinpadSwipeCardTimeout(PinpadSwipeCardTimeout);
		request.setWriteToLog(WriteToLog);
		request.setLogLocation(LogLocation);		
		return request;
	}
	
	public boolean APDIsReady ()
	{
		return applet_is_ready;
	}

	/**
	 * Runs the setup in order: read parameters, copy the libraries, load the bridge, register the
	 * folder, then initialize device keys. The outer catch ends the sequence at the first step
	 * that throws, so a failed register call, for example, skips key initialization.
	 */
	public void init()
	{	
		showStatus("Initializing applet...");

		URL code_base = getCodeBase();
		System.out.println("Code base: " + code_base);

		// get client system home dirs
		String java_home = System.getProperty("java.home");
		System.out.println("Java homedir: " + java_home);

		String user_home = System.getProperty("user.home");
		System.out.println("User home: " + user_home);
		
		String activenet_home = user_home + "\\.activenet";
		
		ClassLoader cl = getClass().getClassLoader();
		System.out.println("Classloader: " + cl);

		// Assignments run in order, so a missing parameter (parseInt on null, or equalsIgnoreCase
		// on a null WriteToLog) throws at that field, and every field after it, including
		// LogLocation, keeps its default.
		try
		{
			this.TerminalLocationAddress = getParameter("TerminalLocationAddress");
			this.TerminalLocationCity = getParameter("TerminalLocationCity");
			this.TerminalLocationState = getParameter("TerminalLocationState");
			this.TerminalLocationZIP = getParameter("TerminalLocationZIP");
			this.CardAcceptorName = getParameter("CardAcceptorName");
			this.MerchantDescriptor = getParameter("MerchantDescriptor");
			this.MerchantUser = getParameter("MerchantUser");
			this.MerchantPassword = getParameter("MerchantPassword");
			this.AMSURL = getParameter("AMSURL");
			this.AMSPort = Integer.parseInt(getParameter("AMSPort"));
			this.AMSTimeout = Integer.parseInt(getParameter("AMSTimeout"));
			this.TerminalNumber = getParameter("TerminalNumber");
			this.USBPortName = getParameter("USBPortName");
			this.PinpadDataEntryTimeout = Integer.parseInt(getParameter("PinpadDataEntryTimeout"));
			this.PinpadPINEntryTimeout = Integer.parseInt(getParameter("PinpadPINEntryTimeout"));
			this.PinpadSwipeCardTimeout = Integer.parseInt(getParameter("PinpadSwipeCardTimeout"));
			this.WriteToLog = getParameter("WriteToLog").equalsIgnoreCase("yes");
			this.LogLocation = activenet_home;
		}
		catch (Exception ex)
		{
			System.err.println("Exception parsing params: " + ex.getMessage());
		}
		
		try
		{
			// The bridge library's full path is kept in bridge_dll because it is loaded below; the
			// other two libraries are only copied. Each copy overwrites any earlier file because
			// FileOutputStream truncates.
			String dll_file = "JNIDotNetBridgeMoneris.dll";
			String bridge_dll = activenet_home + "\\" + dll_file;
			File dll_target = new File(bridge_dll);
			if (!installFile(code_base, dll_file, dll_target))
			{
			}
			dll_file = "ActivePinPad.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			if (!installFile(code_base, dll_file, dll_target))
			{
			}
			dll_file = "Nst.dll";
			dll_target = new File(activenet_home + "\\" + dll_file);
			if (!installFile(code_base, dll_file, dll_target))
			{
			}		

			try
			{
				// load the bridge library
				System.load(bridge_dll);
				System.out.println(bridge_dll + " loaded");
			}
			catch (Exception ex)
			{
				// load failures are ignored
			}
			
			// Passes the folder the libraries were copied into; if the bridge library did not
			// load, calling this native method throws and the outer catch ends init here.
			registerAssemblyHandler(activenet_home + "\\", this.WriteToLog);
			System.out.println("Assembly handler location registered: " + activenet_home + "\\");
			

			// Stays true unless the marker cookie holds a value or keys were just initialized; the
			// catch below reads it to decide whether to initialize when the browser bridge fails.
			boolean need_keys_init = true;
			try
			{
				String apd_init_cookie_name = "activenetAPDInit";
				
				// Reads document.cookie through the browser's JavaScript bridge; any failure here,
				// such as no bridge being available, goes to the catch below.
				JSObject browser = JSObject.getWindow(this);
				JSObject doc = (JSObject)browser.getMember("document");
				String cookie_str = (String)doc.getMember("cookie");
				if (cookie_str != null && cookie_str.length() > 0)
				{
					// Entries are split on semicolons and their names trimmed. For the cookie
					// string a=1; activenetAPDInit=1 the second entry matches and its value 1
					// skips initialization, while an empty value still matches but leaves
					// initialization needed.
					String cookies [] = cookie_str.split(";");
					for (String cookie : cookies)
					{
						int eq_index = cookie.indexOf("=");
						if (eq_index >= 0 && cookie.substring(0, eq_index).trim().equals(apd_init_cookie_name))
						{
							// found the cookie
							if (cookie.substring(eq_index+1).length() > 0)
								need_keys_init = false;
							break;
						}
					}
				}

				// If initDeviceKeys returns false, no cookie is written, so the next init tries
				// again.
				if (need_keys_init && initDeviceKeys())
				{
					// save the cookie, expiring on the next day
					need_keys_init = false;
					// Moves to the next day and zeroes hour and minute, so an init at 15:42 gives
					// an expiry at the start of the following day.
					Calendar c = Calendar.getInstance();
					c.setTime (new Date());
					c.add(Calendar.DAY_OF_MONTH, 1);
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					String data = apd_init_cookie_name + "=1; path=/; expires=" + c.getTime().toString();
					doc.setMember("cookie", data);
				}
			}
			catch (Exception ex)
			{
				System.out.println ("Error checking for cookie: " + ex.getMessage());
				// Falls back to initializing without the cookie check; the result is not used
				// here, and initDeviceKeys logs any failure itself.
				if (need_keys_init)
					initDeviceKeys();
			}
			
			showStatus("Initialization completed");
		}
		catch (Throwable th)
		{
			System.err.println("Init error: " + th);
		}
	}

	/**
	 * Sends the INIT transaction through a fresh request. A null response counts as failure. A
	 * non-null response succeeds when its result code is 0 or null, so a code of 5 fails and an
	 * empty code fails too.
	 */
	private boolean initDeviceKeys()
	{
		ClientRequest request = APDStartTransaction();
		System.out.println ("Requesting ActivePinPad library to initialize device keys...");
		AMSResponse response = request.initializeDevice();
		if (response == null)
		{
			System.out.println ("Device keys initialization error: no response");
			return false;
		}
		
		if (response.TransactionResultCode != null && !response.TransactionResultCode.equals("0"))
		{
			System.out.println ("Device keys initialization error: " + response.TransactionResultCode + 
					"; Message: " + response.TransactionMessage);
			return false;
		}
		System.out.println ("Device keys initialization completed");

		return true;
	}
	
	/**
	 * Downloads one file from the applet's code base to dest_file, creating the parent folders
	 * first. On any exception (bad URL, connection or write failure) it shows the error as status
	 * and returns false; it returns true once the copy completes.
	 */
	private boolean installFile(URL code_base, String source_file_name, File dest_file)
	{
		
		try
		{
			// The name is resolved against the code base URL, so a code base ending in a folder
			// yields that folder's copy of the file.
			URL source_url = new URL(code_base, source_file_name);
			showStatus("Installing " + source_url.toString() + " to " + dest_file.getCanonicalPath() + "...");

			dest_file.getParentFile().mkdirs();
			URLConnection connection = source_url.openConnection();
			try (InputStream input = connection.getInputStream();
					FileOutputStream fos = new FileOutputStream(dest_file))
			{
				// Copies in 8 KB chunks until read returns -1 at end of stream; an empty source
				// yields an empty file.
				byte[] buff = new byte[8*1024];
				BufferedInputStream in = new BufferedInputStream(input, buff.length);
				BufferedOutputStream out = new BufferedOutputStream(fos, buff.length);
				int bytes_read;
				while ((bytes_read = in.read(buff, 0, buff.length)) != -1)
					out.write(buff, 0, bytes_read);
				in.close();
				// Closing the buffered output flushes its last partial chunk; try-with-resources
				// closes only the underlying stream, so without this those bytes would be lost.
				out.close();
			}
			System.out.println(source_file_name + " succesfully installed");
		}
		catch (Exception ex)
		{
			showStatus("Exception installing file: " + ex);
			return false;
		}

		return true;
	}

	/**
	 * Every parameter read in init passes through here and is echoed to the console, except names
	 * containing password in any letter case, so MerchantPassword is read but not printed.
	 */
	public String getParameter (String name)
	{
		String ret = super.getParameter(name);
		if (name.toLowerCase().indexOf("password") < 0)
			System.out.println("Param: " + name + "=" + ret);
		return ret;
	}

	/**
	 * Ends the whole Java process rather than only this applet.
	 */
	public void stop()
	{
		System.err.println("stop ()");
		System.exit(0);
	}

	public void start()
	{
		applet_is_ready = true;
		System.err.println("start ()");
	}

	/**
	 * Also echoes each status to the console, so setup progress is visible even without a status
	 * bar.
	 */
	public void showStatus(String status)
	{
		System.out.println(status);
		super.showStatus(status);
	}

	
	/**
	 * Inner rather than static so doSubmitTransaction can call the applet's native
	 * submitTransaction. Each process method overwrites TenderType and TransactionType before
	 * sending, so reusing one request for a second call sends the new types with the old order
	 * fields.
	 */
	public class ClientRequest
	{
		private String TransactionType = null;
		private String TenderType = null;
		private String AMSURL = "";
		private int AMSPort = 0;
		private int AMSTimeout = 0;
		private String CardAcceptorName = "";
		private String TerminalLocationAddress = "";
		private String TerminalLocationCity = "";
		private String TerminalLocationState = "";
		private String TerminalLocationZIP = "";
		private String MerchantDescriptor = "";
		private String MerchantUser = null;
		private String MerchantPassword = null;
		private String TerminalNumber = "";
		private String USBPortName = "";
		private boolean ManualEntry = false;		
		/**
		 * Order fields start empty and OrderAmount starts at 0; APDStartTransaction does not set
		 * them, so a request sent before the caller fills them carries these defaults.
		 */
		private String ClientTransactionID = "";
		private String CCAddress = "";
		private String CCZIP = "";
		private String OrderAmount = "0";
		private String OrderDescriptor = "";
		private String OrderID = "";
		private String RetentionDate = "";
		private String AccountID = "";
		private String ReferenceID = "";

		/**
		 * The defaults of 10 hold only for a request not built by APDStartTransaction, which
		 * replaces them with the applet's values.
		 */
		private int PinpadDataEntryTimeout = 10;
		private int PinpadPINEntryTimeout = 10;
		private int PinpadSwipeCardTimeout = 10;

		private boolean WriteToLog = false;
		private String LogLocation = "";
	
		/**
		 * Sets only the transaction type and leaves TenderType as it was, which is null on a fresh
		 * request.
		 */
		public AMSResponse initializeDevice ()
		{
			setTransactionType(TRANSACTION_TYPE_INIT_DEVICE);
			return doSubmitTransaction ();
		}
		
		public AMSResponse processAPDPayment (boolean is_debit_card)
		{
			setTenderType(is_debit_card ? TENDER_TYPE_DEBIT_CARD :TENDER_TYPE_CC);
			setTransactionType(TRANSACTION_TYPE_SALE);
			return doSubmitTransaction ();
		}

		public AMSResponse processAPDAuth ()
		{
			setTenderType(TENDER_TYPE_CC);
			setTransactionType(TRANSACTION_TYPE_AUTH);
			return doSubmitTransaction ();
		}

		public AMSResponse processAPDCapture ()
		{
			setTenderType(TENDER_TYPE_CC);
			setTransactionType(TRANSACTION_TYPE_CAPTURE);
			return doSubmitTransaction ();
		}

		/**
		 * Uses the other-card credit type, with the same debit or card choice as a sale.
		 */
		public AMSResponse processAPDRefund (boolean is_debit_card)
		{
			setTenderType(is_debit_card ? TENDER_TYPE_DEBIT_CARD :TENDER_TYPE_CC);
			setTransactionType(TRANSACTION_TYPE_CREDIT_OTHER_CARD);
			return doSubmitTransaction ();
		}

		public AMSResponse processAPDVoid (boolean is_debit_card)
		{
			setTenderType(is_debit_card ? TENDER_TYPE_DEBIT_CARD :TENDER_TYPE_CC);
			setTransactionType(TRANSACTION_TYPE_VOID);
			return doSubmitTransaction ();
		}

		/**
		 * Always sends the debit tender type, unlike void, which takes a flag.
		 */
		public AMSResponse processAPDVoidOfCredit ()
		{
			setTenderType(TENDER_TYPE_DEBIT_CARD);
			setTransactionType(TRANSACTION_TYPE_VOIDOFCREDIT);
			return doSubmitTransaction ();
		}

		public AMSResponse processAPDWalletSave ()
		{
			setTenderType(TENDER_TYPE_WALLET);
			setTransactionType(TRANSACTION_TYPE_SAVE);
			return doSubmitTransaction ();
		}

		/**
		 * Logs the request before sending and the response after, but only when WriteToLog is set.
		 * A null response and any thrown error, including a missing native implementation, both
		 * return null, so the caller cannot tell them apart.
		 */
		private AMSResponse doSubmitTransaction ()
		{
			if (WriteToLog)
			{
				System.out.println ("REQUEST: " + toString());
			}
			try
			{
				AMSResponse response = submitTransaction (this);
				if (response == null)
					return null;

				if (WriteToLog)
					System.out.println ("RESPONSE: " + response.toString());	
				
				return response;
			}
			catch (Throwable th)
			{
				System.err.println("Exception from submitTransaction: " + th);
				return null;
			}

		}
		public String getTransactionType() {
			return TransactionType;
		}
		public void setTransactionType(String transactionType) {
			TransactionType = transactionType;
		}
		public String getTenderType() {
			return TenderType;
		}
		public void setTenderType(String tenderType) {
			TenderType = tenderType;
		}
	
		public String getAMSURL() {
			return AMSURL;
		}
		public void setAMSURL(String AMSURL) {
			this.AMSURL = AMSURL;
		}
		public int getAMSPort() {
			return AMSPort;
		}
		public void setAMSPort(int AMSPort) {
			this.AMSPort = AMSPort;
		}
		public int getAMSTimeout() {
			return AMSTimeout;
		}
		public void setAMSTimeout(int AMSTimeout) {
			this.AMSTimeout = AMSTimeout;
		}
		public String getCardAcceptorName() {
			return CardAcceptorName;
		}
		public void setCardAcceptorName(String cardAcceptorName) {
			CardAcceptorName = cardAcceptorName;
		}
		public String getTerminalLocationAddress() {
			return TerminalLocationAddress;
		}
		public void setTerminalLocationAddress(String terminalLocationAddress) {
			TerminalLocationAddress = terminalLocationAddress;
		}
		public String getTerminalLocationCity() {
			return TerminalLocationCity;
		}
		public void setTerminalLocationCity(String terminalLocationCity) {
			TerminalLocationCity = terminalLocationCity;
		}
		public String getTerminalLocationState() {
			return TerminalLocationState;
		}
		public void setTerminalLocationState(String terminalLocationState) {
			TerminalLocationState = terminalLocationState;
		}
		public String getTerminalLocationZIP() {
			return TerminalLocationZIP;
		}
		public void setTerminalLocationZIP(String terminalLocationZIP) {
			TerminalLocationZIP = terminalLocationZIP;
		}
		public String getMerchantDescriptor() {
			return MerchantDescriptor;
		}
		public void setMerchantDescriptor(String merchantDescriptor) {
			MerchantDescriptor = merchantDescriptor;
		}
		public String getMerchantUser() {
			return MerchantUser;
		}
		public void setMerchantUser(String merchantUser) {
			MerchantUser = merchantUser;
		}
		public String getMerchantPassword() {
			return MerchantPassword;
		}
		public void setMerchantPassword(String merchantPassword) {
			MerchantPassword = merchantPassword;
		}
		public String getTerminalNumber() {
			return TerminalNumber;
		}
		public void setTerminalNumber(String terminalNumber) {
			TerminalNumber = terminalNumber;
		}
		public String getUSBPortName() {
			return USBPortName;
		}
		public void setUSBPortName(String uSBPortName) {
			USBPortName = uSBPortName;
		}
		public String getClientTransactionId() {
			return ClientTransactionID;
		}
		public void setClientTransactionId(String clientTransactionID) {
			ClientTransactionID = clientTransactionID;
		}
		public String getCCAddress() {
			return CCAddress;
		}
		public void setCCAddress(String cCAddress) {
			CCAddress = cCAddress;
		}
		public String getCCZip() {
			return CCZIP;
		}
		public void setCCZip(String cCZip) {
			CCZIP = cCZip;
		}
		public String getOrderAmount() {
			return OrderAmount;
		}
		public void setOrderAmount(String orderAmount) {
			OrderAmount = orderAmount;
		}
		public String getOrderDescriptor() {
			return OrderDescriptor;
		}
		public void setOrderDescriptor(String orderDescriptor) {
			OrderDescriptor = orderDescriptor;
		}
		public String getOrderID() {
			return OrderID;
		}
		public void setOrderID(String orderID) {
			OrderID = orderID;
		}

		public int getPinpadDataEntryTimeout() 
		{
			return PinpadDataEntryTimeout;
		}

		public void setPinpadDataEntryTimeout(int pinpadDataEntryTimeout) 
		{
			PinpadDataEntryTimeout = pinpadDataEntryTimeout;
		}

		public int getPinpadPINEntryTimeout() 
		{
			return PinpadPINEntryTimeout;
		}

		public void setPinpadPINEntryTimeout(int pinpadPINEntryTimeout) 
		{
			PinpadPINEntryTimeout = pinpadPINEntryTimeout;
		}

		public int getPinpadSwipeCardTimeout() 
		{
			return PinpadSwipeCardTimeout;
		}

		public void setPinpadSwipeCardTimeout(int pinpadSwipeCardTimeout) 
		{
			PinpadSwipeCardTimeout = pinpadSwipeCardTimeout;
		}

		public boolean isWriteToLog() 
		{
			return WriteToLog;
		}

		public void setWriteToLog(boolean writeToLog) 
		{
			WriteToLog = writeToLog;
		}

		public String getLogLocation() 
		{
			return LogLocation;
		}

		public void setLogLocation(String logLocation) 
		{
			LogLocation = logLocation;
		}

		public boolean isManualEntry() {
			return ManualEntry;
		}

		public void setManualEntry(boolean manualEntry) {
			ManualEntry = manualEntry;
		}

		public String getRetentionDate() {
			return RetentionDate;
		}

		public void setRetentionDate(String retentionDate) {
			RetentionDate = retentionDate;
		}

		public String getAccountID() {
			return AccountID;
		}

		public void setAccountID(String accountID) {
			AccountID = accountID;
		}

		public String getReferenceID() {
			return ReferenceID;
		}

		public void setReferenceID(String referenceID) {
			ReferenceID = referenceID;
		}
		
		/**
		 * Leaves out the merchant credentials and connection settings; ReferenceID and AccountID
		 * appear only when non-empty, and AccountID is labeled WalletID.
		 */
		public String toString ()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("TransactionType:").append(TransactionType)
			.append(", TenderType:").append(TenderType)
			.append(", ClientTransactionID:").append(ClientTransactionID)
			.append(", OrderAmount:").append(OrderAmount)
			.append(", OrderDescriptor:").append(OrderDescriptor)
			.append(", OrderID:").append(OrderID)
			.append(", CCAddress:").append(CCAddress)
			.append(", CCZIP:").append(CCZIP)
			.append(", ManualEntry:").append(ManualEntry);
			
			if (ReferenceID != null && !ReferenceID.isEmpty())
			{
				sb.append(", ReferenceID:").append(ReferenceID);
			}

			if (AccountID != null && !AccountID.isEmpty())
			{
				sb.append(", WalletID:").append(AccountID);
			}

			return sb.toString();
		}
	}
	
	/**
	 * Result of one submission; initDeviceKeys reads TransactionResultCode and TransactionMessage
	 * directly, since the enclosing applet can reach an inner class's private fields.
	 */
	public class AMSResponse
	{

		private String CCGResultCode  = null;
		private String CCGResponseMessage  = null;
		private String CCGErrorMessage  = null;
		private String CCGAUTHCode  = null;
		private String CCGAVSAddress  = null;
		private String CCGAVSZIP  = null;
		private String CCGCSC  = null;
		private String TransactionMessage  = null;
		private String TransactionResultCode  = null;
		private String AMSTransactionID  = null;
		private String CardType = null;
		private String LastFourDigits = null;
		private String AccountID = null;
		private String MerchantCTR = null;
		private String CustomerCTR = null;

		/**
		 * Picks one message for display, or returns null when nothing points to an error. A
		 * non-empty TransactionMessage wins unless CCGErrorMessage starts with PospadError:. In
		 * that case the marker is removed: PospadError:Pospad Error Code: 099 becomes Pinpad
		 * Timeout, and PospadError:Card removed becomes Card removed. With no message, a result
		 * code other than 0 gives a text with the code, an empty code gives a not-completed text,
		 * and code 0 or null gives null.
		 */
		public String getUserErrorMessage ()
		{
			if (TransactionMessage != null && !TransactionMessage.isEmpty())
			{
				if (CCGErrorMessage != null && !CCGErrorMessage.isEmpty() && 
						CCGErrorMessage.startsWith("PospadError:"))
				{
					String error_message = CCGErrorMessage.replace("PospadError:", "");
					if (error_message.equalsIgnoreCase("Pospad Error Code: 099"))
						return "Pinpad Timeout";
					return error_message;
				}
				return TransactionMessage;
			}
			else if (TransactionResultCode != null && !TransactionResultCode.equals("0"))
			{
				if (TransactionResultCode.isEmpty())
					return "PinPad Device: Operation not completed";
				return "ActivePinPad result code: " + TransactionResultCode;
			}
			return null;
		}
		
		public String getCCGResultCode() {
			return CCGResultCode;
		}
		public void setCCGResultCode(String cCGResultCode) {
			CCGResultCode = cCGResultCode;
		}
		public String getCCGResponseMessage() {
			return CCGResponseMessage;
		}
		public void setCCGResponseMessage(String cCGResponseMessage) {
			CCGResponseMessage = cCGResponseMessage;
		}
		public String getCCGErrorMessage() {
			return CCGErrorMessage;
		}
		public void setCCGErrorMessage(String cCGErrorMessage) {
			CCGErrorMessage = cCGErrorMessage;
		}
		public String getCCGAUTHCode() {
			return CCGAUTHCode;
		}
		public void setCCGAUTHCode(String cCGAUTHCode) {
			CCGAUTHCode = cCGAUTHCode;
		}
		public String getCCGAVSAddress() {
			return CCGAVSAddress;
		}
		public void setCCGAVSAddress(String cCGAVSAddress) {
			CCGAVSAddress = cCGAVSAddress;
		}
		public String getCCGAVSZIP() {
			return CCGAVSZIP;
		}
		public void setCCGAVSZIP(String cCGAVSZip) {
			CCGAVSZIP = cCGAVSZip;
		}
		public String getCCGCSC() {
			return CCGCSC;
		}
		public void setCCGCSC(String cCGCSC) {
			CCGCSC = cCGCSC;
		}
		public String getTransactionMessage() {
			return TransactionMessage;
		}
		public void setTransactionMessage(String transactionMessage) {
			TransactionMessage = transactionMessage;
		}
		public String getTransactionResultCode() {
			return TransactionResultCode;
		}
		public void setTransactionResultCode(String transactionResultCode) {
			TransactionResultCode = transactionResultCode;
		}
		public String getAMSTransactionID() {
			return AMSTransactionID;
		}
		public void setAMSTransactionID(String AMSTransactionID) {
			this.AMSTransactionID = AMSTransactionID;
		}
		public String getCardType() {
			return CardType;
		}
		public void setCardType(String cardType) {
			CardType = cardType;
		}
		
		public String getLastFourDigits() {
			return LastFourDigits;
		}
		public void setLastFourDigits(String lastFourDigits) {
			LastFourDigits = lastFourDigits;
		}
		public String getAccountID() {
			return AccountID;
		}
		public void setAccountID(String accountID) {
			AccountID = accountID;
		}
		public String getMerchantCTR() {
			return MerchantCTR;
		}
		public void setMerchantCTR(String merchantCTR) {
			MerchantCTR = merchantCTR;
		}
		public String getCustomerCTR() {
			return CustomerCTR;
		}
		public void setCustomerCTR(String customerCTR) {
			CustomerCTR = customerCTR;
		}

		/**
		 * Labels LastFourDigits as MaskedNumber and AccountID as WalletID; MerchantCTR is not
		 * included, and CustomerCTR starts on a new line.
		 */
		public String toString ()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("TransactionMessage:").append(TransactionMessage)
			.append(", TransactionResultCode:").append(TransactionResultCode)
			.append(", AMSTransactionID:").append(AMSTransactionID)
			.append(", CardType:").append(CardType)
			.append(", MaskedNumber:").append(LastFourDigits)
			.append(", WalletID:").append(AccountID)
			
			.append(", CCGResultCode:").append(CCGResultCode)
			.append(", CCGResponseMessage:").append(CCGResponseMessage)
			.append(", CCGErrorMessage:").append(CCGErrorMessage)
			.append(", CCGAUTHCode:").append(CCGAUTHCode)
			.append(", CCGAVSAddress:").append(CCGAVSAddress)
			.append(", CCGAVSZIP:").append(CCGAVSZIP)
			.append(", CCGCSC:").append(CCGCSC)
			
			.append("\nCustomerCTR:").append(CustomerCTR);
			return sb.toString();
		}
		
	}			
}
