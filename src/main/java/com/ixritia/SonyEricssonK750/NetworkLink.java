package com.ixritia.SonyEricssonK750;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * A socket link to one other phone, to the JAD's Link-Host and Link-Port. Both ends send their app
 * id first. A message is a code and a payload, sent as code, length and bytes. The link's thread
 * hands over one received message at a time.
 */
public final class NetworkLink implements Runnable
{
	// 0 idle, 1 listening, 2 connecting, 3 connected, 4 failed or closed
	private volatile int state = 0;
	// the image that shows the link's state on the waiting screen
	int stateImage = SpriteDrawer.linkWait;
	private final String appId;
	private StreamConnectionNotifier server;
	private StreamConnection connection;
	private DataInputStream input;
	private DataOutputStream output;
	private ByteArrayOutputStream message;
	private int messageCode;
	private int kind;
	private volatile byte[] data = null;

	public NetworkLink(String appId)
	{
		this.appId = appId;
	}

	public void listen()
	{
		state = 1;
		new Thread(this).start();
	}

	public void connect()
	{
		state = 2;
		new Thread(this).start();
	}

	public int state()
	{
		return state;
	}

	public void run()
	{
		String port = GameMidlet.instance.getAppProperty("Link-Port");
		try
		{
			if(state == 1)
			{
				server = (StreamConnectionNotifier)Connector.open("socket://:" + port);
				connection = server.acceptAndOpen();
				// one peer only, so the port is free again
				server.close();
			}
			// The other phone may not listen yet, so connecting is tried again until close().
			while(connection == null && state == 2)
			{
				try
				{
					connection = (StreamConnection)Connector.open(new StringBuffer().append("socket://")
							.append(GameMidlet.instance.getAppProperty("Link-Host")).append(':').append(port).toString());
				}
				catch (IOException e)
				{
					Thread.sleep(500);
				}
			}
			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();
			output.writeUTF(appId);
			output.flush();
			if(!appId.equals(input.readUTF()))
				throw new IOException("another application");
			state = 3;
			while(true)
			{
				int code = input.readInt();
				byte[] payload = new byte[input.readInt()];
				input.readFully(payload);
				synchronized (this)
				{
					kind = code;
					data = payload;
					while(data != null && state == 3)
						wait();
				}
			}
		}
		catch (Exception e)
		{
		}
		stateImage = SpriteDrawer.linkFail;
		close();
	}

	public boolean hasData()
	{
		return data != null;
	}

	public int dataKind()
	{
		return kind;
	}

	// available() is the payload's length
	public DataInputStream dataStream()
	{
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public synchronized void clearData()
	{
		data = null;
		notifyAll();
	}

	public DataOutputStream openStream(int code)
	{
		messageCode = code;
		message = new ByteArrayOutputStream();
		return new DataOutputStream(message);
	}

	// sends the message opened last; nothing is sent when not connected
	public void flush()
	{
		if(state != 3)
			return;
		byte[] payload = message.toByteArray();
		try
		{
			synchronized (output)
			{
				output.writeInt(messageCode);
				output.writeInt(payload.length);
				output.write(payload);
				output.flush();
			}
		}
		catch (IOException e)
		{
			close();
		}
	}

	public void close()
	{
		synchronized (this)
		{
			state = 4;
			notifyAll();
		}
		try
		{
			if(connection != null)
				connection.close();
			if(server != null)
				server.close();
		}
		catch (IOException e)
		{
		}
	}
}
