/*
 * Exposes a serial port over TCP: run listens on a port and serves one client at a time,
 * connecting the serial port for each call and closing it afterwards. For each call, proxy starts
 * ReceiveData and SendData. ReceiveData copies socket input to the serial port with blocking
 * reads. SendData copies serial input to the socket by polling, so it can be interrupted. When the
 * client side ends, the serial port is closed, SendData is interrupted and joined, and the socket
 * is closed. startServing runs the same loop on a daemon thread.
 */
package ie.evsavia.wapstack.serial;

import ie.evsavia.util.bin.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ComPortProxy implements Runnable
{
	private SerialPort serialPort;
	private int listenPort;

	private Logger logger = Logger.getLogger(getClass());

	private static final int DEFAULT_BUFFER_SIZE = 2048;

	/**
	 * Set by startServing; stopServing uses it, so startServing must be called first.
	 */
	private Thread serveThread;

	/**
	 * Used by main to build the proxy on a local comm port from a name and a speed.
	 */
	private ComPortProxy(String comPortName, int comPortSpeed, int listenPort)
	{
		this.serialPort = new LocalSerialPort(comPortName, comPortSpeed);
		this.listenPort = listenPort;
	}

	public ComPortProxy(SerialPort serialPort, int listenPort)
	{
		this.serialPort = serialPort;
		this.listenPort = listenPort;
	}

	public int getListenPort()
	{
		return listenPort;
	}

	public void setListenPort(int listenPort)
	{
		this.listenPort = listenPort;
	}

	public void startServing()
	{
		serveThread = new Thread(this);
		// As a daemon, the serving thread does not keep the JVM alive.
		serveThread.setDaemon(true);
		serveThread.start();
	}

	public void stopServing()
	{
		// Takes effect when run next tests the flag, which it does before each accept.
		serveThread.interrupt();
	}

	public void run()
	{
		// A backlog of 0 means the implementation default. The socket is closed when serving ends.
		try (ServerSocket serverSocket = new ServerSocket(listenPort, 0))
		{
			logger.info("Started... (on port " + listenPort + ")");

			// Thread.interrupted() also clears the flag once it has been seen.
			while (!Thread.interrupted())
			{
				Socket socket = serverSocket.accept();
				logger.info("Call from " + socket.getInetAddress() + " on port " + socket.getPort());

				try
				{
					serialPort.connect();
				}
				catch (IOException e)
				{
					// The call is refused and the next client is served.
					logger.error("Could not open the serial port for the call", e);
					socket.close();
					continue;
				}

				// Returns after the copy threads finish or the wait is interrupted; the socket is
				// closed in either case.
				proxy(serialPort, socket);

				logger.info("Call finished " + socket.getInetAddress() + " on port " + socket.getPort());

				// Pairs with the connect above, so that each call opens and closes the port once.
				serialPort.close();
			}
		}
		catch (Exception e)
		{
			logger.error("Can't accept any more connections ", e);
		}
	}

	private void proxy(SerialPort comPort, Socket socket)
	{
		try
		{
			ReceiveData task1 = new ReceiveData(comPort, socket);
			SendData task2 = new SendData(comPort, socket);

			Thread thread2 = new Thread(task2);
			Thread thread1 = new Thread(task1);

			thread1.start();
			thread2.start();

			// The call lasts as long as the socket-to-serial direction does. Its end closes the
			// serial port and then interrupts SendData, whose polling loop checks the flag.
			thread1.join();

			comPort.close();

			thread2.interrupt();
			thread2.join();
		}
		catch (InterruptedException e)
		{
			logger.error("Interrupted!", e);
			// Restores the flag cleared by catching InterruptedException, so run's loop test sees
			// it.
			Thread.currentThread().interrupt();
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				logger.error("While closing", e);
			}
		}
	}

	/**
	 * Needs three arguments: port name, speed and TCP listen port; a number that is not an integer
	 * makes parseInt throw.
	 */
	public static void main(String[] args)
	{
		if (args.length != 3)
		{
			System.err.println("Usage: ComPortProxy /dev/ttyS0 19200 1234");
			System.exit(1);
		}

		String comPortName = args[0];
		int comPortSpeed = Integer.parseInt(args[1]);
		int listenPort = Integer.parseInt(args[2]);

		new ComPortProxy(comPortName, comPortSpeed, listenPort).run();
	}

	class ReceiveData implements Runnable
	{
		SerialPort commPort;
		Socket socket;

		public ReceiveData(SerialPort commPort, Socket socket)
		{
			this.commPort = commPort;
			this.socket = socket;
		}

		public int copy(InputStream inputStream, OutputStream outputStream, String debugMessagePrefix) throws IOException
		{
			int byteCount = 0;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

			int bytesRead;
			while (true)
			{
				bytesRead = inputStream.read(buffer);
				if (-1 == bytesRead)
					break;
				outputStream.write(buffer, 0, bytesRead);
				logger.debug(debugMessagePrefix + new Bytes(buffer, bytesRead).hexDump());
				byteCount += bytesRead;
			}

			return byteCount;
		}

		public void run()
		{
			try
			{
				OutputStream outputStream = commPort.getOutputStream();
				InputStream inputStream = socket.getInputStream();
				copy(inputStream, outputStream, "\n<<< ");
			}
			catch (IOException e)
			{
				// Clears the flag for the log call and restores it afterwards.
				boolean interrupted = Thread.interrupted();
				logger.error("Could not copy receive data", e);
				if (interrupted)
				{
					Thread.currentThread().interrupt();
				}
			}

			logger.info("Receive Data finished.");

			try
			{
				// Closing the socket once the client stops sending makes any later write by
				// SendData to it fail.
				socket.close();
			}
			catch (IOException e)
			{
				boolean interrupted = Thread.interrupted();
				logger.error("While closing socket", e);
				if (interrupted)
				{
					Thread.currentThread().interrupt();
				}
			}

			logger.info("Socket closed.");
		}
	}

	/**
	 * Copies serial input to the socket and closes the socket when done. Its copy polls
	 * available() every 10 ms, so the interrupt from proxy ends it even when the serial line is
	 * silent.
	 */
	class SendData implements Runnable
	{
		SerialPort commPort;
		Socket socket;

		public SendData(SerialPort commPort, Socket socket)
		{
			this.commPort = commPort;
			this.socket = socket;
		}

		public void run()
		{
			try
			{
				OutputStream outputStream = socket.getOutputStream();
				InputStream inputStream = commPort.getInputStream();
				copy(inputStream, outputStream, "\n>>> ");
			}
			catch (IOException e)
			{
				boolean interrupted = Thread.interrupted();
				logger.error("Could not copy receive data", e);
				if (interrupted)
				{
					Thread.currentThread().interrupt();
				}
			}
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				boolean interrupted = Thread.interrupted();
				logger.error("While closing socket", e);
				if (interrupted)
				{
					Thread.currentThread().interrupt();
				}
			}
		}

		public int copy(InputStream inputStream, OutputStream outputStream, String debugMessagePrefix) throws IOException
		{
			int byteCount = 0;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			while (true)
			{
				// The flag is tested before each read, and a sleep interrupted by proxy sets it
				// again, so this test breaks out.
				if (Thread.interrupted())
					break;

				int available = inputStream.available();
				if (available > 0)
				{
					int bytesRead = inputStream.read(buffer);
					if (bytesRead == -1)
						break;

					outputStream.write(buffer, 0, bytesRead);
					logger.debug(debugMessagePrefix + new Bytes(buffer, bytesRead).hexDump());
					byteCount += bytesRead;
				}
				else
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
				}
			}

			return byteCount;
		}
	}

}
