/*
 * Stand-in for the game's metaserver, for runs and tests on this machine only; it is not the
 * real metaserver. It listens on 127.0.0.1 port 3521, UDP and TCP, and builds every answer from
 * a data file that is read anew for each query: one game server a line, in the record form
 * host,port,status,age,players,queue,type (status 0 open, 1 wait queue, 2 nobody, 3 timed out).
 *
 * Start: java stubs/MetaServer.java stubs/servers.txt [tcp-only]
 * With tcp-only, datagrams are left unanswered, so that TWatcher falls back to HTTP.
 */

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

public class MetaServer {

	/** int -- port of both metaserver services */
	public static final int PORT = 3521;

	/**
	 * @param args - the data file, then optionally tcp-only
	 */
	public static void main(String[] args) throws IOException {
		Path data = Path.of(args[0]);
		boolean tcpOnly = args.length > 1 && args[1].equals("tcp-only");
		InetAddress loopback = InetAddress.getLoopbackAddress();

		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, PORT), 0);
		http.createContext("/", exchange -> {
			StringBuilder listing = new StringBuilder();
			for (String[] record : records(data)) {
				listing.append("-h ").append(record[0]).append(" -p ").append(record[1]).append(' ')
						.append(record[3]).append(' ').append(status(record)).append('\n');
			}
			listing.append("That's it!\n");
			byte[] body = listing.toString().getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();

		DatagramSocket socket = new DatagramSocket(PORT, loopback);
		byte[] buffer = new byte[1024];
		while (true) {
			DatagramPacket query = new DatagramPacket(buffer, buffer.length);
			socket.receive(query);
			if (tcpOnly) continue;
			List<String[]> records = records(data);
			String answer = "r," + records.size() + ",\n" + records.stream().map(r -> String.join(",", r))
					.collect(Collectors.joining("\n")) + "\n";
			byte[] reply = answer.getBytes();
			socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
		}
	}

	/**
	 * @param data - the data file
	 * @return its non-blank lines, each split into the record's fields
	 */
	private static List<String[]> records(Path data) throws IOException {
		return Files.readAllLines(data).stream().filter(line -> !line.isBlank())
				.map(line -> line.trim().split(",")).collect(Collectors.toList());
	}

	/**
	 * @param record - host,port,status,age,players,queue,type
	 * @return the status words of the HTTP listing for the record's status code
	 */
	private static String status(String[] record) {
		switch (record[2]) {
			case "0": return "OPEN: " + record[4] + " players";
			case "1": return "Wait queue: " + record[5];
			case "2": return "Nobody playing";
			default: return "Timed out";
		}
	}
}
