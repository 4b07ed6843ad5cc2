package videoserver;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the video server: POST /upload?title=&text= stores the body, replies {videoId, mp4url}
 * and serves it at mp4url; an empty body or blank title gets 400 {description}.
 */
public class VideoServer {
	public final Map<String, String> titles = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> videos = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public VideoServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/upload", this::upload);
		server.createContext("/video/", this::serve);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void upload(HttpExchange exchange) throws IOException {
		byte[] data = exchange.getRequestBody().readAllBytes();
		String title = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("title");
		Map<String, String> reply = new HashMap<String, String>();
		if (data.length == 0 || title == null || title.trim().isEmpty()) {
			reply.put("description", data.length == 0 ? "The video file is empty" : "The video has no title");
			send(exchange, 400, new JSONObject(reply).toString().getBytes("UTF-8"));
			return;
		}
		String id = String.valueOf(videos.size() + 1);
		videos.put(id, data);
		titles.put(id, title);
		reply.put("videoId", id);
		reply.put("mp4url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/video/" + id + ".mp4");
		send(exchange, 200, new JSONObject(reply).toString().getBytes("UTF-8"));
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] data = videos.get(exchange.getRequestURI().getPath().replaceAll("/video/|\\.mp4", ""));
		send(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
