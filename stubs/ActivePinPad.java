/*
 * Stand-in for ActivePinPad.dll, the pinpad library behind the native bridge (not the real one). It reads the card
 * from the pinpad stand-in: the file named by USBPortName stands for the pinpad's port, and its first line is the
 * card number presented. It sends the request to the payment server at AMSURL:AMSPort as a form POST, and fills the
 * AMSResponse from the reply's "Name=value" lines.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class ActivePinPad
{
	private static final List<String> CARD_TRANSACTIONS = Arrays.asList("SALE", "AUTH", "CREDITOTHER", "SAVE");

	public static APDMonerisInterfaceApplet.AMSResponse submitTransaction(APDMonerisInterfaceApplet applet,
			Object client_request) throws Exception
	{
		APDMonerisInterfaceApplet.ClientRequest request = (APDMonerisInterfaceApplet.ClientRequest)client_request;
		APDMonerisInterfaceApplet.AMSResponse response = applet.new AMSResponse();
		String card_number = "";
		if (CARD_TRANSACTIONS.contains(request.getTransactionType()) && request.getAccountID().isEmpty())
		{
			card_number = readCard(request.getUSBPortName(), request.isManualEntry() ?
					request.getPinpadDataEntryTimeout() : request.getPinpadSwipeCardTimeout());
			if (card_number == null)
			{
				response.setTransactionResultCode("99");
				response.setTransactionMessage("No card presented");
				response.setCCGErrorMessage("PospadError:Pospad Error Code: 099");
				return response;
			}
		}

		StringBuilder form = new StringBuilder();
		addField(form, "TransactionType", request.getTransactionType());
		addField(form, "TenderType", request.getTenderType());
		addField(form, "MerchantUser", request.getMerchantUser());
		addField(form, "MerchantPassword", request.getMerchantPassword());
		addField(form, "TerminalNumber", request.getTerminalNumber());
		addField(form, "OrderAmount", request.getOrderAmount());
		addField(form, "OrderID", request.getOrderID());
		addField(form, "ClientTransactionID", request.getClientTransactionId());
		addField(form, "ReferenceID", request.getReferenceID());
		addField(form, "AccountID", request.getAccountID());
		addField(form, "CardNumber", card_number);

		HttpURLConnection connection = (HttpURLConnection)new URL("http", request.getAMSURL(), request.getAMSPort(), "/")
				.openConnection();
		connection.setConnectTimeout(request.getAMSTimeout() * 1000);
		connection.setReadTimeout(request.getAMSTimeout() * 1000);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				int eq_index = line.indexOf("=");
				if (eq_index > 0)
					response.getClass().getMethod("set" + line.substring(0, eq_index), String.class)
							.invoke(response, line.substring(eq_index + 1));
			}
		}
		return response;
	}

	/** Waits up to timeout_seconds for a card on the pinpad; null when none comes. */
	private static String readCard(String port_name, int timeout_seconds) throws Exception
	{
		File port = new File(port_name);
		long deadline = System.currentTimeMillis() + timeout_seconds * 1000L;
		do
		{
			List<String> lines = port.exists() ? Files.readAllLines(port.toPath()) : Arrays.asList();
			if (!lines.isEmpty() && !lines.get(0).trim().isEmpty())
				return lines.get(0).trim();
			Thread.sleep(100);
		}
		while (System.currentTimeMillis() < deadline);
		return null;
	}

	private static void addField(StringBuilder form, String name, String value) throws Exception
	{
		if (form.length() > 0)
			form.append('&');
		form.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}
}
