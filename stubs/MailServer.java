// 邮件服务的替身（stand-in），不属于本库，见README：java stubs/MailServer.java PORT SECRET OUTBOX
import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.*;

public class MailServer {
	public static void main(String[] args) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			// ISO_8859_1逐字节对应，附件字节原样保留
			String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
			Map<String, List<String>> fields = new HashMap<>();
			List<byte[]> files = new ArrayList<>();
			for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) {
					continue;
				}
				String head = utf8(part.substring(0, split)), value = part.substring(split + 4, part.length() - 2);
				String filename = attr(head, "filename=\"");
				if (filename != null) {
					files.add(value.getBytes(ISO_8859_1));
				}
				fields.computeIfAbsent(filename != null ? "uploadFileName" : attr(head, " name=\""), k -> new ArrayList<>()).add(filename != null ? filename : utf8(value));
			}
			// 按signUtil的顺序拼接有值的参数
			StringBuffer sb = new StringBuffer();
			for (String key : "content entryName signCode subject toAddress toCopyAddress uploadFileName".split(" ")) {
				if (!all(fields, key).isEmpty()) {
					sb.append("&").append(key).append("=").append(all(fields, key));
				}
			}
			sb.append("&secret=").append(args[1]);
			String signCode = all(fields, "signCode"), answer = "{\"status\":\"102\",\"message\":\"签名错误\"}";
			if (String.format("%032X", new BigInteger(1, md5.digest(sb.substring(1).getBytes(UTF_8)))).equals(all(fields, "sign"))) {
				Path dir = Files.createDirectories(Paths.get(args[2], signCode));
				StringBuffer mail = new StringBuffer();
				for (String key : "entryName toAddress toCopyAddress subject content".split(" ")) {
					for (String value : fields.getOrDefault(key, new ArrayList<>())) {
						mail.append(key).append(": ").append(value).append("\n");
					}
				}
				Files.write(dir.resolve("mail.txt"), mail.toString().getBytes(UTF_8));
				for (int i = 0; i < files.size(); i++) {
					Files.write(dir.resolve(fields.get("uploadFileName").get(i)), files.get(i));
				}
				answer = "{\"status\":\"100\",\"message\":\"发送成功\",\"data\":\"" + signCode + "\"}";
			}
			byte[] out = answer.getBytes(UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
	}

	static String utf8(String latin1) {
		return new String(latin1.getBytes(ISO_8859_1), UTF_8);
	}

	static String attr(String head, String key) {
		int i = head.indexOf(key);
		return i < 0 ? null : head.substring(i + key.length(), head.indexOf('"', i + key.length()));
	}

	static String all(Map<String, List<String>> fields, String key) {
		return String.join("", fields.getOrDefault(key, new ArrayList<>()));
	}
}
