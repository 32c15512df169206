/**
 * Stand-in for the web hosts the app names (firmware, fonts, smart-scan packs) and for the FTP
 * host it uploads to: serves the files of one folder over HTTP on 127.0.0.1 (GET path = file
 * under the folder, 404 otherwise; the JDK's HttpServer does the work) and takes FTP uploads
 * (USER, PASS, TYPE, CWD, PASV, STOR, QUIT) into the same folder. Runs point the code's host
 * names at 127.0.0.1 with -Djdk.net.hosts.file.
 *
 * It also stands in for the weather service (HTTPS, /api/getWeather?cityName=...): the answer
 * is a forecast computed from the city asked and today's date, in the service's JSON. The TLS
 * key is made with the JDK's keytool for the host name given; the certificate is written to a
 * trust store that runs pass to the app (-Djavax.net.ssl.trustStore=..., password "changeit").
 *
 * And for the WeChat sign-in service (HTTPS, api.weixin.qq.com): /sns/oauth2/access_token
 * answers an access token and openid made from the code, /sns/userinfo a user named from the
 * openid. The same HTTPS server serves the folder for the web hosts (fonts.example,
 * updates.example, www.vendor.example); its certificate, for all four names, goes into the same
 * trust store.
 *
 * Start: java -cp target/classes standin.FileServer <folder> [httpPort=80] [ftpPort=21]
 *        [weatherPort=18935 weatherHost=weather.example trustStore=weather-trust.p12 [weChatPort=443]]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileServer
{
	private final Path root;
	private HttpServer http;
	private ServerSocket ftp;
	private HttpsServer weather;
	private HttpsServer weChat;

	public FileServer(Path root)
	{
		this.root = root.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws Exception
	{
		FileServer server = new FileServer(Paths.get(args.length > 0 ? args[0] : "."));
		server.startHttp(args.length > 1 ? Integer.parseInt(args[1]) : 80);
		server.startFtp(args.length > 2 ? Integer.parseInt(args[2]) : 21);
		System.out.println("file stand-in: http 127.0.0.1:" + server.getHttpPort() + ", ftp 127.0.0.1:" + server.getFtpPort()
				+ ", folder " + server.root);
		if(args.length > 3)
		{
			server.startWeather(Integer.parseInt(args[3]), args.length > 4 ? args[4] : "weather.example",
					Paths.get(args.length > 5 ? args[5] : "weather-trust.p12"));
			System.out.println("weather stand-in: https 127.0.0.1:" + args[3] + ", trust store " + (args.length > 5 ? args[5] : "weather-trust.p12"));
		}
		if(args.length > 6)
		{
			server.startWeChat(Integer.parseInt(args[6]), Paths.get(args[5]));
			System.out.println("WeChat sign-in and file stand-in: https 127.0.0.1:" + args[6] + " (api.weixin.qq.com, fonts.example, updates.example, www.vendor.example)");
		}
	}

	private Path resolve(String path)
	{
		Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
		return p.startsWith(root) ? p : null;
	}

	public void startHttp(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::files);
		http.start();
	}

	private void files(HttpExchange exchange) throws IOException
	{
		Path file = resolve(exchange.getRequestURI().getPath());
		if(file == null || ! Files.isRegularFile(file))
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			byte[] data = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, data.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(data);
			}
		}
		exchange.close();
	}

	public int getHttpPort()
	{
		return http.getAddress().getPort();
	}

	public void startFtp(int port) throws IOException
	{
		ftp = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while(! ftp.isClosed())
			{
				try
				{
					Socket s = ftp.accept();
					Thread c = new Thread(() -> ftpSession(s), "ftp-stand-in-client");
					c.setDaemon(true);
					c.start();
				}
				catch(IOException e)
				{
					return;
				}
			}
		}, "ftp-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getFtpPort()
	{
		return ftp.getLocalPort();
	}

	/** Starts the weather service over HTTPS with a new key for host; its certificate goes to trustStore. */
	public void startWeather(int port, String host, Path trustStore) throws Exception
	{
		weather = https(port, host, trustStore);
		weather.createContext("/api/getWeather", exchange -> answer(exchange,
				"{\"content\":\"" + escape(forecast(parameter(exchange, "cityName"), LocalDate.now())) + "\"}"));
		weather.start();
	}

	/**
	 * Starts the WeChat sign-in service over HTTPS with a new key for api.weixin.qq.com, whose
	 * certificate is added to trustStore: the code gives the access token and openid, the openid
	 * the user. The key also names the file hosts, whose paths serve the folder.
	 */
	public void startWeChat(int port, Path trustStore) throws Exception
	{
		weChat = https(port, "api.weixin.qq.com,fonts.example,updates.example,www.vendor.example", trustStore);
		weChat.createContext("/", this::files);
		weChat.createContext("/sns/oauth2/access_token", exchange -> {
			String code = parameter(exchange, "code");
			answer(exchange, "{\"access_token\":\"at-" + escape(code) + "\",\"openid\":\"o-" + escape(code) + "\"}");
		});
		weChat.createContext("/sns/userinfo", exchange -> {
			String openid = parameter(exchange, "openid");
			answer(exchange, "{\"openid\":\"" + escape(openid) + "\",\"nickname\":\"user "
					+ escape(openid.substring(Math.max(0, openid.length() - 6))) + "\"}");
		});
		weChat.start();
	}

	/** An HTTPS server on 127.0.0.1:port with a new key for host (names split by commas), whose certificate is added to trustStore. */
	private HttpsServer https(int port, String host, Path trustStore) throws Exception
	{
		Path dir = Files.createTempDirectory("weather-key");
		Path keys = dir.resolve("keys.p12");
		char[] password = "changeit".toCharArray();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "weather", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + host.split(",")[0], "-ext", "SAN=dns:" + host.replace(",", ",dns:"), "-storetype", "PKCS12",
				"-keystore", keys.toString(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if(keytool.waitFor() != 0)
		{
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(InputStream in = Files.newInputStream(keys))
		{
			keyStore.load(in, password);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		if(Files.isRegularFile(trustStore))
		{
			try(InputStream in = Files.newInputStream(trustStore))
			{
				trust.load(in, password);
			}
		}
		else
		{
			trust.load(null, password);
		}
		trust.setCertificateEntry(host, keyStore.getCertificate("weather"));
		try(OutputStream out = Files.newOutputStream(trustStore))
		{
			trust.store(out, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		return https;
	}

	private static String parameter(HttpExchange exchange, String name)
	{
		String query = exchange.getRequestURI().getRawQuery();
		for(String pair : query == null ? new String[0] : query.split("&"))
		{
			if(pair.startsWith(name + "="))
			{
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static void answer(HttpExchange exchange, String json) throws IOException
	{
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, data.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(data);
		}
		exchange.close();
	}

	/**
	 * The service's result for the city: an unknown (empty) city gives resultcode 202. Figures
	 * follow from the city's name, so one city always gets the same weather and two cities differ.
	 */
	static String forecast(String city, LocalDate today)
	{
		if(city.trim().isEmpty())
		{
			return "{\"resultcode\":\"202\",\"error_code\":\"207301\",\"result\":null}";
		}
		String[] skies = {"晴", "多云", "阴", "小雨", "阵雨", "雪"};
		String[] winds = {"北风", "东风", "南风", "西风"};
		String[] weeks = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
		int seed = Math.abs(city.hashCode());
		StringBuilder future = new StringBuilder();
		for(int k = 0; k < 5; k++)
		{
			LocalDate day = today.plusDays(k);
			int low = seed % 20 - 5 + k;
			future.append(k == 0 ? "" : ",").append("{\"date\":\"").append(day.format(DateTimeFormatter.BASIC_ISO_DATE))
					.append("\",\"week\":\"").append(weeks[day.getDayOfWeek().getValue() - 1])
					.append("\",\"weather\":\"").append(skies[(seed / 7 + k) % skies.length])
					.append("\",\"temperature\":\"").append(low).append("℃~").append(low + 4 + seed % 6).append("℃")
					.append("\",\"wind\":\"").append(winds[(seed / 3 + k) % winds.length]).append((seed + k) % 5 + 1).append("级\"}");
		}
		return "{\"resultcode\":\"200\",\"error_code\":\"0\",\"result\":{"
				+ "\"sk\":{\"wind_strength\":\"" + (seed % 5 + 1) + "级\",\"humidity\":\"" + (30 + seed % 60) + "%\",\"time\":\"08:00\"},"
				+ "\"today\":{\"city\":\"" + escape(city) + "\",\"dressing_index\":\"" + (seed % 2 == 0 ? "舒适" : "较冷")
				+ "\",\"dressing_advice\":\"\",\"uv_index\":\"" + (seed % 3 == 0 ? "强" : "弱") + "\",\"comfort_index\":\"\","
				+ "\"wash_index\":\"\",\"travel_index\":\"\",\"exercise_index\":\"\",\"drying_index\":\"\"},"
				+ "\"future\":[" + future + "]}}";
	}

	private static String escape(String text)
	{
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public void stop()
	{
		if(http != null)
		{
			http.stop(0);
		}
		if(weather != null)
		{
			weather.stop(0);
		}
		if(weChat != null)
		{
			weChat.stop(0);
		}
		try
		{
			if(ftp != null)
			{
				ftp.close();
			}
		}
		catch(IOException e)
		{
		}
	}

	private void ftpSession(Socket s)
	{
		Path dir = root;
		ServerSocket passive = null;
		try(Socket socket = s)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.print("220 ready\r\n");
			out.flush();
			String line;
			while((line = in.readLine()) != null)
			{
				String cmd = line.split(" ", 2)[0].toUpperCase();
				String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
				String reply;
				switch(cmd)
				{
				case "USER":
					reply = "331 password please";
					break;
				case "PASS":
					reply = "230 logged in";
					break;
				case "TYPE":
					reply = "200 type set";
					break;
				case "CWD":
				{
					Path next = arg.startsWith("/") ? resolve(arg) : dir.resolve(arg).normalize();
					if(next != null && next.startsWith(root) && Files.isDirectory(next))
					{
						dir = next;
						reply = "250 ok";
					}
					else
					{
						reply = "550 no such folder";
					}
					break;
				}
				case "PASV":
				{
					if(passive != null)
					{
						passive.close();
					}
					passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
					int p = passive.getLocalPort();
					reply = "227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 0xff) + ")";
					break;
				}
				case "STOR":
				{
					Path target = dir.resolve(arg).normalize();
					if(passive == null || ! target.startsWith(root))
					{
						reply = "425 no data connection";
						break;
					}
					out.print("150 sending\r\n");
					out.flush();
					try(Socket data = passive.accept(); InputStream din = data.getInputStream())
					{
						Files.copy(din, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
					passive.close();
					passive = null;
					reply = "226 stored";
					break;
				}
				case "QUIT":
					out.print("221 bye\r\n");
					out.flush();
					return;
				default:
					reply = "502 not here";
				}
				out.print(reply + "\r\n");
				out.flush();
			}
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				if(passive != null)
				{
					passive.close();
				}
			}
			catch(IOException e)
			{
			}
		}
	}
}
