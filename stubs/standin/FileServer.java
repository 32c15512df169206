/**
 * Stand-in for the web hosts the app names (firmware, fonts, smart-scan packs) and for the FTP
 * host it uploads to: serves the files of one folder over HTTP on 127.0.0.1 (GET path = file
 * under the folder, 404 otherwise; the JDK's HttpServer does the work) and takes FTP uploads
 * (USER, PASS, TYPE, CWD, PASV, STOR, QUIT) into the same folder. Runs point the code's host
 * names at 127.0.0.1 with -Djdk.net.hosts.file.
 *
 * Start: java -cp target/classes standin.FileServer <folder> [httpPort=80] [ftpPort=21]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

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

public class FileServer
{
	private final Path root;
	private HttpServer http;
	private ServerSocket ftp;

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
	}

	private Path resolve(String path)
	{
		Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
		return p.startsWith(root) ? p : null;
	}

	public void startHttp(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> {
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
		});
		http.start();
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

	public void stop()
	{
		if(http != null)
		{
			http.stop(0);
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
