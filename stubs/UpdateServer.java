/*
 * 更新服务器的替身（stand-in）：真正的更新服务器无法获得，这里用纯 JDK 写一个能工作的小服务器。
 * 启动：java stubs/UpdateServer.java <安装包文件> [版本号]
 * 在 url_check_soft 所指的本机地址和端口上：
 *   /check_soft   应答一行一个字段，都由所服务的安装包算出：版本号、安装包地址、文件名、大小、MD5
 *   /<文件名>      返回安装包的内容和长度
 * 每个请求打印一行。测试在进程内用 start(...) 启动它。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateServer {

	/** 与 res/values/strings.xml 中 url_check_soft 的地址和端口一致 */
	public static final String HOST = "localhost";
	public static final int PORT = 8765;

	public static HttpServer start(final File apk, final String versionCode) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
		server.createContext("/check_soft", exchange -> {
			byte[] data = Files.readAllBytes(apk.toPath());
			String reply = versionCode + "\n"
					+ "http://" + HOST + ":" + PORT + "/" + apk.getName() + "\n"
					+ apk.getName() + "\n"
					+ data.length + "\n"
					+ md5(data) + "\n";
			send(exchange, reply.getBytes("UTF-8"));
		});
		server.createContext("/" + apk.getName(),
				exchange -> send(exchange, Files.readAllBytes(apk.toPath())));
		server.start();
		return server;
	}

	static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static void send(HttpExchange exchange, byte[] body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + body.length + " bytes");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs/UpdateServer.java <package file> [version code]");
			System.exit(2);
		}
		start(new File(args[0]), args.length > 1 ? args[1] : "36");
		System.out.println("update server on http://" + HOST + ":" + PORT + "/check_soft serving " + args[0]);
	}

}
