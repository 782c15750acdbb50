/*
 * Runs the applet's transactions end to end against one payment server that is started in this JVM
 * on a port the system picked. All transaction tests share one applet, opened once from a page
 * rewritten to name that port, and take the card from the first line of target/pinpad. Start-up
 * and device-key tests instead launch AppletViewer in a child JVM with its own user.home, so each
 * keeps its own cookies file and leaves the shared applet untouched. Captures and voids chain on
 * the AMSTransactionID that an earlier approval returned.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the applet's jobs as its page does: through AppletViewer's start, against AMSServer on a free port, with the
 * card on the pinpad stand-in target/pinpad. One JVM starts one applet (init() rewrites the loaded bridge library),
 * so the tests share one applet, and every other start is the README's start in a JVM of its own.
 */
public class APDMonerisInterfaceAppletTest
{
	/**
	 * Set once before any test and written into every page, so the applet in this JVM and those in
	 * child JVMs all reach the same server.
	 */
	static int port;
	static APDMonerisInterfaceApplet applet;
	static Path pinpad = Paths.get("target/pinpad");

	@BeforeAll
	static void startServerAndApplet() throws Exception
	{
		// Port 0 lets the system choose a free port, and the socket is closed at once so the
		// server can bind that number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// main returns once the HTTP server has started, and the server keeps answering on its own
		// threads for the whole run; the last two arguments are the merchant user and password
		// that every request must carry.
		AMSServer.main(new String[] { String.valueOf(port), "merchant", "secret" });
		// open() runs init() and start() before it returns, so the applet is ready before the
		// first test.
		applet = (APDMonerisInterfaceApplet)AppletViewer.open(page("test-page.html"));
	}

	/** Writes the example page into target/, pointed at the test's server, with each (old, new) text replaced. */
	static String page(String name, String... replacements) throws Exception
	{
		// Port 8765 is swapped first, so later pairs can match text that contains the real port;
		// pageMissingANumericParameter removes the whole AMSPort tag this way.
		String html = new String(Files.readAllBytes(Paths.get("stubs/page.html")))
				.replace("value=\"8765\"", "value=\"" + port + "\"");
		// Arguments are read in (old, new) pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2)
			html = html.replace(replacements[i], replacements[i + 1]);
		Path page = Paths.get("target", name);
		Files.write(page, html.getBytes());
		return page.toString();
	}

	/** The README's start in a JVM of its own, with the given calls on its standard input; returns what it printed. */
	static String start(String home, String page, String calls) throws Exception
	{
		// java.desktop holds java.applet, which AppletViewer needs, and user.home is made absolute
		// so the child's cookies file lands in this test's own folder.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--limit-modules",
				"java.desktop", "-Duser.home=" + Paths.get(home).toAbsolutePath(), "-cp", "target/classes",
				"AppletViewer", page).redirectErrorStream(true).start();
		// Closing standard input ends AppletViewer's read loop, so it stops the applet and
		// returns; with "" it runs no calls at all.
		try (OutputStream in = process.getOutputStream())
		{
			in.write(calls.getBytes());
		}
		// Error output was merged in, so exceptions from the child show up here too; reading to
		// end of stream before waitFor keeps the child from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	/** Presents the card on the pinpad (takes it away when null) and starts a transaction of that amount. */
	static APDMonerisInterfaceApplet.ClientRequest transaction(String card, String amount) throws Exception
	{
		// With no file, no card is presented; userErrorMessages relies on this to reach the pinpad
		// timeout.
		if (card == null)
			Files.deleteIfExists(pinpad);
		else
			Files.write(pinpad, (card + "\n").getBytes());
		APDMonerisInterfaceApplet.ClientRequest request = applet.APDStartTransaction();
		request.setOrderAmount(amount);
		return request;
	}

	static void assertApproved(APDMonerisInterfaceApplet.AMSResponse response, String card_type, String last_four)
	{
		// The whole response is the failure text, so a decline shows its own reason.
		assertEquals("0", response.getTransactionResultCode(), response.toString());
		assertEquals(card_type, response.getCardType());
		assertEquals(last_four, response.getLastFourDigits());
	}

	static void assertDeclined(APDMonerisInterfaceApplet.AMSResponse response, String message)
	{
		// The server puts "DECLINED: " in front of each reason, so the expected messages include
		// it.
		assertNotEquals("0", response.getTransactionResultCode(), response.toString());
		assertEquals(message, response.getUserErrorMessage());
	}

	@Test
	void startInstallsFilesAndInitialisesDeviceKeysOncePerDay() throws Exception
	{
		// With no cookies this home looks new, so the first run must install the library and set
		// up the device keys, while the second run in the same home must skip the key setup.
		Files.deleteIfExists(Paths.get("target/home/start/cookies"));
		String first = start("target/home/start", page("start-page.html"), "");
		assertTrue(first.contains("Param: MerchantUser=merchant"), first);
		assertFalse(first.contains("secret"), first);
		assertTrue(first.contains("Nst.dll succesfully installed"), first);
		assertTrue(first.contains("Device keys initialization completed"), first);

		String second = start("target/home/start", page("start-page.html"), "APDIsReady\n");
		assertTrue(second.contains("Initialization completed"), second);
		assertFalse(second.contains("initialize device keys"), second);
		assertTrue(second.contains("APDIsReady -> true"), second);
		assertTrue(applet.APDIsReady());
	}

	@Test
	void pageMissingANumericParameterIsReportedAndInitGoesOn() throws Exception
	{
		Files.deleteIfExists(Paths.get("target/home/params/cookies"));
		// Without AMSPort the parameters fail to parse; init carries on, and the key setup then
		// gets no response from the server.
		String output = start("target/home/params",
				page("params-page.html", "<param name=\"AMSPort\" value=\"" + port + "\">", ""), "");
		assertTrue(output.contains("Exception parsing params"), output);
		assertTrue(output.contains("Device keys initialization error: no response"), output);
		assertTrue(output.contains("Initialization completed"), output);
	}

	@Test
	void deviceKeyInitialisationWithAWrongMerchantPasswordReportsTheError() throws Exception
	{
		Files.deleteIfExists(Paths.get("target/home/password/cookies"));
		// Only the password changes, so the server answers the key setup with code 51.
		String output = start("target/home/password",
				page("password-page.html", "value=\"secret\"", "value=\"wrong\""), "");
		assertTrue(output.contains(
				"Device keys initialization error: 51; Message: DECLINED: Invalid merchant user or password"), output);
	}

	@Test
	void creditAndDebitSalesAreApproved() throws Exception
	{
		// The server takes the card type from the first digit (4 gives VISA, 5 gives MASTERCARD)
		// and the last four from the end of the number.
		assertApproved(transaction("4111111111111111", "25.00").processAPDPayment(false), "VISA", "1111");
		assertApproved(transaction("5500000000000004", "10.00").processAPDPayment(true), "MASTERCARD", "0004");
	}

	@Test
	void authIsCapturedOnceByReferenceId() throws Exception
	{
		// 378282246310005 starts with 3, so the server gives AMEX and 0005.
		APDMonerisInterfaceApplet.AMSResponse auth = transaction("378282246310005", "40.00").processAPDAuth();
		assertApproved(auth, "AMEX", "0005");
		// The capture has no card, so the server reports the referenced auth's card; the repeat is
		// declined because that auth is now closed.
		APDMonerisInterfaceApplet.ClientRequest capture = transaction(null, "40.00");
		capture.setReferenceID(auth.getAMSTransactionID());
		assertApproved(capture.processAPDCapture(), "AMEX", "0005");
		assertDeclined(capture.processAPDCapture(), "DECLINED: No authorization to capture");

		// An ID the server never issued gives the same decline.
		capture.setReferenceID("unknown");
		assertDeclined(capture.processAPDCapture(), "DECLINED: No authorization to capture");
	}

	@Test
	void refundGoesToAnotherCard() throws Exception
	{
		// 6011000000000004 starts with 6, which the server maps to OTHER.
		assertApproved(transaction("6011000000000004", "15.00").processAPDRefund(false), "OTHER", "0004");
	}

	@Test
	void saleAndCreditAreVoidedOnceEach() throws Exception
	{
		APDMonerisInterfaceApplet.AMSResponse sale = transaction("4111111111111111", "20.00").processAPDPayment(false);
		APDMonerisInterfaceApplet.AMSResponse credit = transaction("5500000000000004", "5.00").processAPDRefund(true);
		// The server checks the referenced transaction's type, so a sale void of the credit's ID
		// is declined and leaves the credit open for its own void.
		APDMonerisInterfaceApplet.ClientRequest request = transaction(null, "0");
		request.setReferenceID(credit.getAMSTransactionID());
		assertDeclined(request.processAPDVoid(false), "DECLINED: No sale to void");
		assertApproved(request.processAPDVoidOfCredit(), "MASTERCARD", "0004");
		assertDeclined(request.processAPDVoidOfCredit(), "DECLINED: No credit to void");

		request.setReferenceID(sale.getAMSTransactionID());
		assertApproved(request.processAPDVoid(false), "VISA", "1111");
		assertDeclined(request.processAPDVoid(false), "DECLINED: No sale to void");
	}

	@Test
	void walletCardIsSavedThenSoldByAccountIdWithNoCardOnThePinpad() throws Exception
	{
		// The server answers a save with AccountID "W" followed by the transaction ID, and keeps
		// the card under that ID.
		APDMonerisInterfaceApplet.AMSResponse save = transaction("4111111111111111", "0").processAPDWalletSave();
		assertApproved(save, "VISA", "1111");
		APDMonerisInterfaceApplet.ClientRequest sale = transaction(null, "12.00");
		sale.setAccountID(save.getAccountID());
		assertApproved(sale.processAPDPayment(false), "VISA", "1111");
	}

	@Test
	void userErrorMessages() throws Exception
	{
		APDMonerisInterfaceApplet.ClientRequest no_card = transaction(null, "25.00");
		// A one-second wait keeps the test short when no card comes.
		no_card.setPinpadSwipeCardTimeout(1);
		assertDeclined(no_card.processAPDPayment(false), "Pinpad Timeout");
		// A card is present, so the decline comes from the server's check that the amount is above
		// zero.
		assertDeclined(transaction("4111111111111111", "0").processAPDPayment(false), "DECLINED: Invalid amount");

		// A response with no server message shows what the applet builds from the code alone: a
		// code gives its number in the message, and an empty code gives the generic device
		// message.
		APDMonerisInterfaceApplet.AMSResponse response = applet.new AMSResponse();
		response.setTransactionResultCode("7");
		assertEquals("ActivePinPad result code: 7", response.getUserErrorMessage());
		response.setTransactionResultCode("");
		assertEquals("PinPad Device: Operation not completed", response.getUserErrorMessage());
	}
}
