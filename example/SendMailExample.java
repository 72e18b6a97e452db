/*
 * Builds the parameter map for SendMails.sendMail from command-line arguments and prints the map
 * it returns; the first five arguments are required.
 */
import com.bribedex.mail.send.SendMails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例：SendMailExample URL SECRET SUBJECT CONTENT TO[,TO...] [FILE...]
 */
public class SendMailExample {
	public static void main(String[] args) throws Exception {
		Map<String, Object> arcMap = new HashMap<String, Object>();
		arcMap.put("entryName", "example");
		arcMap.put("sendMailUrl", args[0]);
		arcMap.put("secret", args[1]);
		arcMap.put("subject", args[2]);
		arcMap.put("content", args[3]);
		arcMap.put("toAddress", args[4].split(","));
		// Every argument after the fifth is an attachment path, so exactly five arguments give an
		// empty array.
		arcMap.put("uploadFile", Arrays.copyOfRange(args, 5, args.length));
		System.out.println(SendMails.sendMail(arcMap));
	}
}
