/*
 * Stand-in for the browser that hosts the applet (not a browser): it reads the page's <applet> and <param> tags,
 * starts the applet with them, and then does what the page's JavaScript does through LiveConnect: it reads calls
 * from standard input, one a line, "method arg1 arg2 ...", and prints "method -> result". A call goes to the newest
 * object that an earlier call returned and that has a public method of that name and number of parameters, failing
 * that to the applet. At the end of input the page goes, and the applet is stopped.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer
{
	public static void main(String[] args) throws Exception
	{
		Applet applet = open(args[0]);
		LinkedList<Object> returned = new LinkedList<Object>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty())
				continue;
			try
			{
				Object result = call(applet, returned, words);
				if (result != null)
					returned.addFirst(result);
				System.out.println(words[0] + " -> " + result);
			}
			catch (Exception ex)
			{
				System.out.println(words[0] + " -> " + ex);
			}
		}
		applet.stop();
	}

	/** Opens the page, then creates, initialises and starts the applet that it names. */
	public static Applet open(String page) throws Exception
	{
		URL page_url = new File(page).getAbsoluteFile().toURI().toURL();
		String html = new String(Files.readAllBytes(new File(page).toPath()));
		Matcher tag = Pattern.compile("<applet\\s+code=\"([^\"]*)\"\\s+codebase=\"([^\"]*)\"").matcher(html);
		tag.find();
		URL code_base = new URL(page_url, tag.group(2));
		Map<String, String> params = new HashMap<String, String>();
		Matcher param = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"").matcher(html);
		while (param.find())
			params.put(param.group(1), param.group(2));

		Applet applet = (Applet)Class.forName(tag.group(1).replace(".class", "")).getDeclaredConstructor().newInstance();
		// the applet only calls showStatus, whose text it prints itself
		AppletContext context = (AppletContext)Proxy.newProxyInstance(AppletContext.class.getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, method_args) -> null);
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page_url; }
			public URL getCodeBase() { return code_base; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
		return applet;
	}

	private static Object call(Applet applet, LinkedList<Object> returned, String[] words) throws Exception
	{
		LinkedList<Object> targets = new LinkedList<Object>(returned);
		targets.add(applet);
		for (Object target : targets)
		{
			for (Method method : target.getClass().getMethods())
			{
				if (!method.getName().equals(words[0]) || method.getParameterCount() != words.length - 1)
					continue;
				Object[] args = new Object[words.length - 1];
				Class<?>[] types = method.getParameterTypes();
				for (int i = 0; i < args.length; i++)
				{
					String word = words[i + 1];
					args[i] = types[i] == int.class ? (Object)Integer.parseInt(word)
							: types[i] == boolean.class ? (Object)Boolean.parseBoolean(word) : word;
				}
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(words[0]);
	}
}
