/*
 * Stand-in for the payment (AMS) server (not the real one): java -cp target/classes AMSServer <port> <merchant user>
 * <merchant password>. An HTTP server on this machine that keeps its transactions and saved cards in memory while it
 * runs, and answers each form POST from ActivePinPad with "Name=value" lines.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AMSServer
{
	private final String merchant_user;
	private final String merchant_password;
	/** approved transactions by AMSTransactionID: { type, card number } */
	private final Map<String, String[]> transactions = new HashMap<String, String[]>();
	/** transactions already captured or voided */
	private final Set<String> closed = new HashSet<String>();
	/** saved cards by AccountID */
	private final Map<String, String> wallet = new HashMap<String, String>();
	private int last_id = 1000;

	private AMSServer(String merchant_user, String merchant_password)
	{
		this.merchant_user = merchant_user;
		this.merchant_password = merchant_password;
	}

	public static void main(String[] args) throws Exception
	{
		AMSServer ams = new AMSServer(args[1], args[2]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> request = new HashMap<String, String>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				String[] name_value = field.split("=", 2);
				if (name_value.length == 2)
					request.put(name_value[0], URLDecoder.decode(name_value[1], StandardCharsets.UTF_8));
			}
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> line : ams.answer(request).entrySet())
				body.append(line.getKey()).append('=').append(line.getValue()).append('\n');
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("AMSServer listening on localhost:" + args[0]);
	}

	private synchronized Map<String, String> answer(Map<String, String> request)
	{
		if (!merchant_user.equals(request.get("MerchantUser")) || !merchant_password.equals(request.get("MerchantPassword")))
			return declined("51", "Invalid merchant user or password");
		String type = String.valueOf(request.get("TransactionType"));
		String reference = request.getOrDefault("ReferenceID", "");
		String card = request.getOrDefault("CardNumber", "");
		if (card.isEmpty())
			card = wallet.get(request.getOrDefault("AccountID", ""));
		switch (type)
		{
		case "INIT":
			return approved(type, null);
		case "SALE":
		case "AUTH":
		case "CREDITOTHER":
			if (!isPositive(request.get("OrderAmount")))
				return declined("52", "Invalid amount");
			return card == null ? declined("53", "No card") : approved(type, card);
		case "CAPTURE":
			return close(reference, "AUTH") ? approved(type, transactions.get(reference)[1])
					: declined("54", "No authorization to capture");
		case "VOID":
			return close(reference, "SALE", "CAPTURE") ? approved(type, transactions.get(reference)[1])
					: declined("55", "No sale to void");
		case "VOIDOFCREDIT":
			return close(reference, "CREDITOTHER") ? approved(type, transactions.get(reference)[1])
					: declined("56", "No credit to void");
		case "SAVE":
			if (card == null)
				return declined("53", "No card");
			Map<String, String> response = approved(type, card);
			response.put("AccountID", "W" + response.get("AMSTransactionID"));
			wallet.put(response.get("AccountID"), card);
			return response;
		default:
			return declined("57", "Unknown transaction type " + type);
		}
	}

	/** Closes the approved transaction named by reference when it is of one of the types and not closed yet. */
	private boolean close(String reference, String... types)
	{
		String[] transaction = transactions.get(reference);
		return transaction != null && Arrays.asList(types).contains(transaction[0]) && closed.add(reference);
	}

	private Map<String, String> approved(String type, String card)
	{
		String id = String.valueOf(++last_id);
		transactions.put(id, new String[] { type, card });
		Map<String, String> response = new LinkedHashMap<String, String>();
		response.put("TransactionResultCode", "0");
		response.put("TransactionMessage", "APPROVED");
		response.put("AMSTransactionID", id);
		if (card != null)
		{
			response.put("LastFourDigits", card.substring(Math.max(0, card.length() - 4)));
			response.put("CardType", card.startsWith("4") ? "VISA" : card.startsWith("5") ? "MASTERCARD"
					: card.startsWith("3") ? "AMEX" : "OTHER");
		}
		return response;
	}

	private static Map<String, String> declined(String code, String reason)
	{
		Map<String, String> response = new LinkedHashMap<String, String>();
		response.put("TransactionResultCode", code);
		response.put("TransactionMessage", "DECLINED: " + reason);
		return response;
	}

	private static boolean isPositive(String amount)
	{
		try
		{
			return new BigDecimal(amount).signum() > 0;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
}
