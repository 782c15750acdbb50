/*
 * Stand-in for the browser's LiveConnect (not a browser): the window of the page that holds the applet, with only
 * the members that the applet calls. The window's "document" keeps its cookies as a browser does, in the file
 * "cookies" in user.home, one a line as it was set ("name=value; path=/; expires=<Date.toString()>").
 */
package netscape.javascript;

import java.applet.Applet;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class JSObject
{
	public abstract Object getMember(String name);

	public abstract void setMember(String name, Object value);

	public static JSObject getWindow(Applet applet)
	{
		JSObject document = new JSObject()
		{
			File cookies_file = new File(System.getProperty("user.home"), "cookies");

			public Object getMember(String name)
			{
				if (!name.equals("cookie"))
					return null;
				List<String> cookies = new ArrayList<String>();
				for (String cookie : readCookies())
				{
					int expires_index = cookie.indexOf("expires=");
					try
					{
						if (expires_index < 0 || new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
								.parse(cookie.substring(expires_index + 8)).after(new Date()))
							cookies.add(cookie.split(";")[0]);
					}
					catch (Exception ex)
					{
						// an unreadable date: the cookie is dropped
					}
				}
				return String.join("; ", cookies);
			}

			public void setMember(String name, Object value)
			{
				if (!name.equals("cookie"))
					return;
				String cookie = value.toString();
				String cookie_name = cookie.substring(0, cookie.indexOf("=") + 1);
				List<String> cookies = readCookies();
				cookies.removeIf(c -> c.startsWith(cookie_name));
				cookies.add(cookie);
				try
				{
					cookies_file.getParentFile().mkdirs();
					Files.write(cookies_file.toPath(), cookies);
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
			}

			private List<String> readCookies()
			{
				try
				{
					return cookies_file.exists() ? Files.readAllLines(cookies_file.toPath()) : new ArrayList<String>();
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
			}
		};
		return new JSObject()
		{
			public Object getMember(String name)
			{
				return name.equals("document") ? document : null;
			}

			public void setMember(String name, Object value)
			{
			}
		};
	}
}
