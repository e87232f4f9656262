// Stand-in for a Dymo label printer on the network (a device: not rebuilt), written from what
// dymo/Dymo.kt and TcpTransport send and read. It listens on loopback only, answers 32 status bytes
// when a connection opens and after each ESC A command, reads each 16-byte label header (height at
// bytes 8-11, width at 12-15, little endian) and the width x height / 8 bytes that follow, and writes
// each label as a PBM image (P4) into the given folder.
// Run: java stubs/DymoNetworkPrinter.java <folder> [port, default 9100]
package de.ixlavel.printsrv.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DymoNetworkPrinter implements Runnable {
	private final Path folder;
	private final ServerSocket server;
	private int labels = 0;

	public DymoNetworkPrinter(Path folder, int port) throws IOException {
		this.folder = Files.createDirectories(folder);
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
		System.out.println("Dymo stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
		new DymoNetworkPrinter(Path.of(args[0]), port).run();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
			} catch (IOException e) {
				// the connection ended, or the server was closed
			}
		}
	}

	private void serve(DataInputStream in, OutputStream out) throws IOException {
		out.write(new byte[32]);
		int first;
		while ((first = in.read()) >= 0) {
			if (first == 0x1B) {
				if (in.readUnsignedByte() == 'A') {
					in.readUnsignedByte();
					out.write(new byte[32]);
				}
				continue;
			}
			byte[] header = new byte[16];
			header[0] = (byte) first;
			in.readFully(header, 1, 15);
			int height = littleEndian(header, 8);
			int width = littleEndian(header, 12);
			byte[] data = new byte[width * height / 8];
			in.readFully(data);
			Path file = folder.resolve(String.format("label-%03d.pbm", ++labels));
			try (OutputStream image = Files.newOutputStream(file)) {
				image.write(("P4\n" + width + " " + height + "\n").getBytes(StandardCharsets.US_ASCII));
				image.write(data);
			}
			System.out.println("Label " + labels + ": " + width + "x" + height + " -> " + file);
		}
	}

	private static int littleEndian(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}
}
