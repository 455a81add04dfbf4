/*
 * Keeps one TCP connection to a game server and converts between binary packets and calls on a
 * shared DataProvider. A SocketThread owns the socket and runs its own Looper. The main thread
 * drives it with READ, WRITE, PING, QUIT and STOP messages: ReadTimer posts READ every 500 ms, and
 * PingTimer posts PING and watches for silence. Incoming packets are cut out on the socket thread,
 * then decoded and dispatched on the main thread. Send methods build payloads on the caller's
 * thread for the socket thread to write. A lost connection leads to a reconnect under a progress
 * dialog, or to the login screen after repeated failures.
 */
package com.syvavex.base.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;

/**
 * Singleton enum. The constructor runs once, when INSTANCE is first touched, and registers the
 * client for activity changes so the background idle disconnect below can work.
 */
public enum TCPClient implements BaseActivity.OnCurrentActivityChangedListener {
	INSTANCE;

	/**
	 * The value is the byte sendTableOp writes straight after CP_TABLE_OP.
	 */
	public static enum TableOpMode {
		BAR(7), ABORT_R(8), WIN_R(9), ABORT_PM(10), WIN_PM(11);

		public final int value;

		private TableOpMode(int value) {
			this.value = value;
		}
	}

	public static enum PlayCommand {
		/**
		 * The value is the byte written after CP_PLAY. GET_DICE may only go out through sendDice,
		 * and sendPlay throws for it.
		 */
		OK(0), RESIGN(1), DRAW(2), TAKEBACK(3), STALEMATE(4), REPEAT(5), WIN(6), RESIGN_CUR(7), RESIGN_DBL(8), START(9), DRAW_OK(
				10), TAKEBACK_OK(11), ACTION_REFUSED(12), CHECK_TIME(13), LOST(14), ABORT(15), ABORT_OK(16), LEAVE_S(
				17), RESTART(18), RESTART_OK(19), LEAVE(20), REVIEW_ABORT(21), KNOCK(22), CONTINUE(23), GET_DICE(24), TAKEBACK_NOK(
				25), CHECK_TIME_DR(26), RESCUR_OK(27), RESDBL_OK(28), ABORT_PM(29), SKIP(50);

		public final int value;

		private PlayCommand(int value) {
			this.value = value;
		}
	}

	public static enum LagMode {
		/**
		 * PingTimer sends LAG_REQ when the server has been silent for between 15 and 30 seconds.
		 */
		LAG_REQ(1), LAG_RES(2);

		public final int value;

		private LagMode(int value) {
			this.value = value;
		}
	}

	public static enum ServiceType {
		/**
		 * The value is the byte sendService writes straight after CP_SERVICE.
		 */
		EMAIL(1), R_TIMO(2), R_WAIT(3), PM_WAIT(4), AVATAR(5), ALERT(6), AVATAR_IMG(7);

		public final int value;

		private ServiceType(int value) {
			this.value = value;
		}
	}

	public static enum JoinMode {
		/**
		 * sendJoinTable writes the value with writeByte, so negative modes go out as
		 * two's-complement bytes: LEAVE_S (-3) becomes 0xFD and LEAVE (-2) becomes 0xFE.
		 */
		LEAVE_S(-3), LEAVE(-2), PLAY(0), WATCH(1), INVITED(2), WPLAY(3), RE_PLAY(4);
		public final int value;

		private JoinMode(int value) {
			this.value = value;
		}
	}

	/**
	 * Bound to the main looper. Timers, dialogs, packet dispatch and error handling are all posted
	 * through it.
	 */
	private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	public static TCPClient getSharedClient() {
		return INSTANCE;
	}

	/**
	 * 5 * 60 * 1000 = 300000 ms of no visible activity before disconnectRunnable runs.
	 */
	private static final int IDLE_TIMEOUT_MS = 5 * 60 * 1000;

	private static final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Reset by connect and refreshed by the socket thread for every packet, whatever its type.
	 * PingTimer measures silence from this value.
	 */
	private long lastRecievedPacketTimestamp;
	/**
	 * Keeps PingTimer from sending lag requests more often than once every MAX_LAG_FREQUENCY ms.
	 */
	private long lastLagCheckTimestamp;

	/**
	 * Set by reconnect. If the server goes silent again within two minutes of this time, PingTimer
	 * gives up instead of reconnecting.
	 */
	private long lastReconnectionAttempt;

	private PingTimer pingTimer;
	private ReadTimer readTimer;
	private SocketThread socketThread;
	/**
	 * Assigned before the connect call, so shutdownConnection can close a socket that is still
	 * connecting.
	 */
	private Socket socket;
	private ProgressDialog connectionProblemsDialog;

	private String usr;
	private String session;
	private String sessionHost;
	private int sessionPort;
	/**
	 * When non-null, SocketThread connects to this room's host and port instead of sessionHost and
	 * sessionPort.
	 */
	private Tournament sessionTournament;

	private DataProvider dataProvider = new DataProvider();

	/**
	 * Milliseconds between PingTimer ticks. It is read each time a tick is scheduled.
	 */
	private long pingInterval = 12000;

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; for example {0x0A, (byte)
	 * 0xFF} gives "0AFF". The & 0xFF keeps negative bytes from turning into negative indexes.
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	private void printData(boolean incoming, byte[] data) {
		if (Log.LOG_ENABLED) {
			if (incoming) {
				Log.v("packet recieved: " + bytesToHex(data));
			} else {
				Log.v("packet sent: " + bytesToHex(data));
			}
		}
	}

	/**
	 * Times of the last three socket-thread failures that led to a reconnect, oldest first. The
	 * entries are 0 until three failures have been recorded.
	 */
	private long[] shutdowns = new long[3];

	/**
	 * Shifts the window one place, dropping the oldest time and appending now.
	 */
	private void addShutdown() {
		long now = System.currentTimeMillis();
		shutdowns[0] = shutdowns[1];
		shutdowns[1] = shutdowns[2];
		shutdowns[2] = now;
	}

	/**
	 * Returns true only when all three recorded failures lie within the last 30 s. It is checked
	 * before the new failure is added. Example: with failures at 0, 10 and 20 s, a failure at 25 s
	 * finds every gap at or below 30000, so it gives up. A failure at 35 s sees 35000 > 30000 and
	 * reconnects. The initial zeros make any gap huge, so fewer than three failures never give up.
	 */
	private boolean cannotReconnect() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			if (now - shutdowns[i] > 30000) {
				return false;
			}
		}
		return true;
	}

	TCPClient() {
		BaseActivity.addOnCurrentActivityChangedListener(this);
	}

	/**
	 * Stored only. sendLogin reads the value when the next connection becomes ready.
	 */
	public void setUser(String user) throws IllegalStateException {
		usr = user;
	}

	public void setSession(String session) throws IllegalStateException {
		this.session = session;
	}

	/**
	 * Read by SocketThread when it opens the socket, unless a tournament room is set.
	 */
	public void setHost(String host, int port) throws IllegalStateException {
		this.sessionHost = host;
		this.sessionPort = port;
	}

	public Tournament getTournament() {
		return sessionTournament;
	}

	public DataProvider getDataProvider() {
		return this.dataProvider;
	}

	/**
	 * Returns null once the thread has ended, for example after its looper quits. The timers then
	 * skip their ticks.
	 */
	private SocketThread getSocketThread() {
		return (socketThread != null && socketThread.isAlive() ? socketThread : null);
	}

	/**
	 * Only tests that the field is non-null. It is therefore true while a socket is still
	 * connecting, and stays true until a shutdown or a failed connect clears the field.
	 */
	public boolean isConnected() {
		return socketThread != null;
	}

	/**
	 * Returns as soon as the thread starts. The outcome shows up later, as onConnectionReady on
	 * success or as the login screen on failure.
	 */
	public void connect() throws IllegalStateException, UnknownHostException, IOException {
		if (TextUtils.isEmpty(usr)) {
			throw new IllegalStateException("User must be set before connecting tcp client");
		}
		if (TextUtils.isEmpty(session)) {
			throw new IllegalStateException("Session must be set before connecting tcp client");
		}
		Log.d("Starting tcp client");
		// Resets the silence clock so PingTimer does not count the time before this connection as
		// server silence.
		lastRecievedPacketTimestamp = System.currentTimeMillis();
		socketThread = new SocketThread();
		socketThread.start();
	}

	/**
	 * Drops the current connection and opens a new one to the tournament's room host.
	 */
	public void connectToTournament(Tournament tournament) {
		this.sessionTournament = tournament;
		forceReconnect();
	}

	/**
	 * With the tournament cleared, the new connection goes back to the session host.
	 */
	public void leaveTournamentRoom() {
		this.sessionTournament = null;
		forceReconnect();
	}

	/**
	 * Clears the host, port and tournament but keeps the user and session strings.
	 */
	public void logout() {
		this.sessionHost = null;
		this.sessionPort = 0;
		this.sessionTournament = null;
		shutdownConnection();
	}

	/**
	 * Posted to the main thread by SocketThread only after its loopHandler exists, because every
	 * send dereferences it. Login and identification reach the same looper in that order. The
	 * timers start here so that no READ or PING is queued before the streams are open.
	 */
	public void onConnectionReady() {
		sendLogin();
		sendIdentification();
		pingTimer = new PingTimer();
		pingTimer.start(mainLoopHandler);
		readTimer = new ReadTimer();
		readTimer.start(mainLoopHandler);
	}

	public void disconnect() {
		// QUIT makes the socket thread write the quit packet first and then post
		// shutdownConnection. Local state is reset straight away.
		sendQuit();
		dataProvider.resetState();
	}

	/**
	 * Steps in order: reset data, stop both timers so no new messages are queued, ask the looper
	 * to stop, and close the socket so a blocked read fails. The fields are then cleared. Because
	 * socketThread becomes null, a thread still connecting sees that it was replaced and exits
	 * without showing anything.
	 */
	private void shutdownConnection() {
		Log.d("Shutting down tcp client");
		dataProvider.resetState();
		try {
			if (pingTimer != null) {
				pingTimer.stop();
			}
			if (readTimer != null) {
				readTimer.stop();
			}
			pingTimer = null;
			readTimer = null;
			// loopHandler is null while the socket is still connecting. In that case only the
			// socket close below stops the thread.
			if (socketThread != null && socketThread.loopHandler != null) {
				Message msg = Message.obtain(socketThread.loopHandler, SocketThread.STOP);
				socketThread.loopHandler.sendMessage(msg);
			}
			if (socket != null) {
				socket.close();
			}
			socketThread = null;
			socket = null;
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Cannot shutdown connection");
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the current player sits at a table, the game view is reset and the main hall shown first,
	 * since the new connection starts without table state. The attempt time feeds PingTimer's
	 * two-minute rule. Exceptions from connect, such as a missing user or session, propagate to
	 * the caller.
	 */
	public void reconnect() throws IllegalStateException, UnknownHostException, IOException {
	    Player me = getDataProvider().getCurrentPlayer();
		if(me != null) {
			BaseTable table = me.getTable();
			if(table != null) {
				if(table.getGameState().imWatching()) {
					hideNotification();
				}
				table.resetGameState();
				TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
				TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);
			}
		}
		lastReconnectionAttempt = System.currentTimeMillis();
		shutdownConnection();
		connect();
	}

	/**
	 * Unlike reconnect, it leaves table state and lastReconnectionAttempt alone. Failures are only
	 * logged.
	 */
	private void forceReconnect() {
		try {
			shutdownConnection();
			connect();
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Force reconnect failed!");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs the same dialog-and-reconnect path a real connection error would.
	 */
	public void testConnectionError() {
		onConnectionError(new Exception("test"));
	}
	
	/**
	 * Runs the give-up path directly: closes the connection, shows the login screen with the
	 * lost-connection message, and stops the notification service.
	 */
	public void testConnectionFailure() {
		shutdownConnection();
		BaseActivity.switchToLoginScreen();
        Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.lost_connection));
        hideNotification();
	}

	/**
	 * Posted 30 s after the problems dialog appears. From then on the user may cancel the dialog,
	 * and cancelling clears the reference so hide does not dismiss it again.
	 */
	private Runnable allowConnectionProblemsCancel = new Runnable() {

		@Override
		public void run() {
			if (connectionProblemsDialog != null) {
				connectionProblemsDialog.setCancelable(true);
				connectionProblemsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						connectionProblemsDialog = null;
					}
				});
			}

		}
	};

	/**
	 * Hides any earlier dialog first, so only one exists and its 30 s timer restarts. With no
	 * current activity nothing is shown, and the reconnect still proceeds.
	 */
	private void showConnectionProblemsDialog() {
		hideConnectionProblemsDialog();
		Context context = BaseActivity.getCurrentActivity();
		if (context != null) {
			// Indeterminate and not cancelable, until allowConnectionProblemsCancel runs.
			connectionProblemsDialog = ProgressDialog.show(context,
			        BaseApplication.getInstance().getString(R.string.error),
			        BaseApplication.getInstance().getString(R.string.lost_connection), true, false);
			mainLoopHandler.postDelayed(allowConnectionProblemsCancel, 30 * 1000);
		}
	}

	/**
	 * Removing the pending runnable keeps a cancel timer left over from an earlier dialog from
	 * making a later one cancelable early. dismiss can throw if the window is already gone; the
	 * reference is cleared either way.
	 */
	private void hideConnectionProblemsDialog() {
		mainLoopHandler.removeCallbacks(allowConnectionProblemsCancel);
		if (connectionProblemsDialog != null) {
			try {
				connectionProblemsDialog.dismiss();
			} catch (Exception e) {
				Log.e("Connection problems dialog was mistakingly dismissed before.");
			} finally {
				connectionProblemsDialog = null;
			}
		}
	}

	/**
	 * Runs on the main thread. The dialog stays up until onRecieveYouAre hides it after a
	 * successful login. If reconnect throws synchronously, the session ends at the login screen
	 * with the broken-connection message.
	 */
	private void onConnectionError(Exception e) {
		Log.w("Connection error, attempting reconnect. " + e.getMessage());
		showConnectionProblemsDialog();
		try {
			reconnect();
		} catch (Exception ee) {
			if (Log.LOG_ENABLED) {
				Log.e("Cannot reconnect!");
				ee.printStackTrace();
			}
			hideConnectionProblemsDialog();
			shutdownConnection();
			BaseActivity.switchToLoginScreen();
            Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.broken_connection));
            hideNotification();
		}
	}

	/**
	 * One instance per connection. ostream, istream and loopHandler are null until run sets them,
	 * and run itself has two phases: opening the socket, then serving messages.
	 */
	private class SocketThread extends Thread {
		/**
		 * Message.what codes handled by loopHandler.
		 */
		public static final int READ = 1;
		public static final int WRITE = 2;
		public static final int PING = 3;
		public static final int QUIT = 4;
		public static final int STOP = 5;

		private DataOutputStream ostream;
		private DataInputStream istream;

		private Handler loopHandler;

		@Override
		public void run() {
			Log.v("Starting socket thread");
			try {
				final Socket s = new Socket();
				socket = s;
				// Each blocking read gives up after 20 s with an exception, which handleMessage
				// treats as a connection error. The connect call below has its own 10 s limit.
				s.setSoTimeout(20 * 1000);
				s.setTcpNoDelay(true);
				if (sessionTournament != null) {
					s.connect(new InetSocketAddress(sessionTournament.getRoomHost(), sessionTournament.getRoomPort()),
					        10 * 1000);
				} else {
					s.connect(new InetSocketAddress(sessionHost, sessionPort), 10 * 1000);
				}
			} catch (final Exception e1) {
				// If shutdownConnection or a newer connect has replaced this thread, the failure
				// is dropped silently.
				if (socketThread != this) {
					return;
				}
				// A failed connect is not retried. The timers are stopped on the main thread and
				// the user is sent to the login screen.
				hideConnectionProblemsDialog();
				socket = null;
				socketThread = null;
				mainLoopHandler.post(new Runnable() {
					@Override
					public void run() {
						if (pingTimer != null) {
							pingTimer.stop();
							pingTimer = null;
						}
						if (readTimer != null) {
							readTimer.stop();
							readTimer = null;
						}
						BaseActivity.switchToLoginScreen();
						Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.lost_connection));
						hideNotification();
					}
				});
				return;
			}
			try {
				istream = new DataInputStream(socket.getInputStream());
				ostream = new DataOutputStream(socket.getOutputStream());

				// Turns this thread into a looper thread. The handler created next is bound to it,
				// so every READ, WRITE and PING is handled here, one at a time.
				Looper.prepare();
				loopHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// An interrupt stops the loop at the next message, without handling it.
						if (SocketThread.this.isInterrupted()) {
							Log.v("Stopping socket thread");
							Looper.myLooper().quit();
							return;
						}
						try {
							switch (msg.what) {
							case READ:
								readPacket();
								break;
							case WRITE:
								writePacket((byte[]) msg.obj);
								break;
							case PING:
								sendPing();
								break;
							// The quit bytes are written before shutdown is posted, so they are
							// out before the socket is closed.
							case QUIT:
								writePacket((byte[]) msg.obj);
								mainLoopHandler.post(new Runnable() {

									@Override
									public void run() {
										shutdownConnection();
									}
								});
								break;
							case STOP:
								Log.v("Stopping socket thread");
								Looper.myLooper().quit();
								break;
							}
						} catch (final Exception e) {
							if (Log.LOG_ENABLED) {
								Log.e("Socket thread stoped during " + msg.what);
								e.printStackTrace();
							}
							if (cannotReconnect()) {
								if (pingTimer != null) {
									pingTimer.stop();
									pingTimer = null;
								}
								if (readTimer != null) {
									readTimer.stop();
									readTimer = null;
								}
								// Ending the looper lets run return. getSocketThread then reports
								// null and the timers stop sending.
								Looper.myLooper().quit();
								mainLoopHandler.post(new Runnable() {
									@Override
									public void run() {
										shutdownConnection();
									}
								});
								BaseActivity.switchToLoginScreen();
								Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.lost_connection));
								hideNotification();
							} else {
								// Recorded before the reconnect, so it counts toward the next
								// cannotReconnect check.
								addShutdown();
								mainLoopHandler.post(new Runnable() {
									@Override
									public void run() {
										onConnectionError(e);
									}
								});
							}
						}
					}
				};
				// Posted only after loopHandler has been assigned, since onConnectionReady's sends
				// go through it.
				mainLoopHandler.post(new Runnable() {

					@Override
					public void run() {
						onConnectionReady();
					}
				});
				// Blocks until the looper quits through STOP, the interrupt check, or the give-up
				// branch.
				Looper.loop();
			} catch (final Exception e1) {
				mainLoopHandler.post(new Runnable() {
					@Override
					public void run() {
						onConnectionError(e1);
					}
				});
			}
		}

		/**
		 * Frame layout: a 2-byte unsigned big-endian length, then that many bytes made of one
		 * skipped leading byte, a type byte and the body. Example: a length of 6 carries the
		 * leading byte, the type byte and a 4-byte body. The available() test keeps a READ from
		 * waiting for a packet that has not started. readFully can still wait for the rest of a
		 * started packet. The loop continues while more bytes are available.
		 */
		private void readPacket() throws IOException {
			while (socket.getInputStream().available() > 0) {
				final int packetLenght = istream.readUnsignedShort();
				// A length below 2 leaves too few bytes for the leading and type bytes, so
				// EOFException reaches handleMessage and is treated as a connection error.
				byte[] packet = new byte[packetLenght];
				istream.readFully(packet, 0, packetLenght);

				ByteArrayInputStream bistream = new ByteArrayInputStream(packet);
				final DataInputStream distream = new DataInputStream(bistream);

				// Skip the leading byte
				distream.readUnsignedByte();
				lastRecievedPacketTimestamp = System.currentTimeMillis();
				final int typeByte = distream.readUnsignedByte();
				// Decoding and handler calls run on the main thread, in arrival order. A parse
				// failure is logged and the packet dropped, and the connection stays up.
				mainLoopHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							switch (typeByte) {
							case Codes.SP_FINGER:
								onRecieveFinger(distream);
								break;
							case Codes.SP_PROTOCOL_VERSION:
								onRecieveProtocolVersion(distream);
								break;
							case Codes.SP_INVITE:
								onRecieveInvite(distream);
								break;
							case Codes.SP_GAME_PROGRESS:
								onRecieveGameProgress(distream);
								break;
							case Codes.SP_TABLE_OWN:
								onRecieveTableOwn(distream);
								break;
							case Codes.SP_PLAYER_SWAP:
								onRecieveSwap(distream);
								break;
							case Codes.SP_ALIVE:
								onRecieveAlive(distream);
								break;
							case Codes.SP_COMMAND:
								onRecieveCommand(distream);
								break;
							case Codes.SP_DEAL:
								onRecieveDeal(distream);
								break;
							case Codes.SP_SCORE:
								onRecieveScore(distream);
								break;
							case Codes.SP_MONEY:
								onMoneyRecieved(distream);
								break;
							case Codes.SP_SCOMMAND:
								onRecieveStringCommand(distream);
								break;
							case Codes.SP_YOU_ARE:
								onRecieveYouAre(distream);
								break;
							case Codes.SP_ERROR:
								onRecieveError(distream);
								break;
							case Codes.SP_JOIN:
								onRecieveJoin(distream);
								break;
							case Codes.SP_LEAVE:
								onRecieveLeave(distream);
								break;
							case Codes.SP_LAG:
								onRecieveLag(distream);
								break;
							case Codes.SP_TABLE_LEAVE:
								onRecieveTableLeave(distream);
								break;
							case Codes.SP_TABLE_OPT:
								onRecieveTableOpt(distream);
								break;
							case Codes.SP_TABLE_PLAYER:
								onRecieveTablePlayer(distream);
								break;
							case Codes.SP_MESSAGE:
								onRecieveMessage(distream);
								break;
							case Codes.SP_GAME:
								onRecieveGame(distream);
								break;
							case Codes.SP_MOVE:
								onRecieveMove(distream);
								break;
							case Codes.SP_STAT:
								onRecieveStat(distream);
								break;
							case Codes.SP_WIN:
								onRecieveWin(distream);
								break;
							case Codes.SP_AVATAR:
								onRecieveAvatar(distream);
								break;
							// Unknown types are logged and ignored. The packet has still refreshed
							// the silence clock.
							default:
								Log.w("Recieved unknown packet with type: " + typeByte);
								break;
							}
							distream.close();
						} catch (Exception e) {
							if (Log.LOG_ENABLED) {
								Log.e("Cannot parse packet of type " + typeByte);
								e.printStackTrace();
							}
						}
					}
				});

			}
		}

		/**
		 * Each outgoing payload is preceded by a single zero byte, and no length field is written.
		 */
		private void writePacket(byte[] bytes) throws IOException {
			ostream.write(0);
			ostream.write(bytes);
		}

		/**
		 * Two bytes on the wire: the zero byte, then CP_PING.
		 */
		private void sendPing() throws IOException {
			ostream.write(0);
			ostream.write(Codes.CP_PING);
		}
	}

	/**
	 * Scheduled on the main handler. Each tick posts PING and, when the server has been silent,
	 * sends lag requests or escalates.
	 */
	private class PingTimer implements Runnable {
		private static final int MAX_TIME_IDLE = 30 * 1000;
		private static final int MAX_LAG_FREQUENCY = 5000;
		private static final int DELAY_BEFORE_CONNECTION_CHECK = 15 * 1000;
		private Handler handler;
		private boolean running;

		/**
		 * The first tick comes pingInterval ms after start.
		 */
		public void start(Handler handler) {
			this.running = true;
			this.handler = handler;
			handler.postDelayed(this, pingInterval);
		}

		/**
		 * Can be called more than once. Removing callbacks cancels the next scheduled tick, and a
		 * tick already running sees running == false and does not reschedule.
		 */
		public void stop() {
			if (this.running) {
				this.running = false;
				handler.removeCallbacks(this);
				handler = null;
			}
		}

		@Override
		public void run() {
			try {
				SocketThread socketThread = getSocketThread();
				if (socketThread != null) {
					if (socketThread.loopHandler != null) {
						Message msg = Message.obtain(socketThread.loopHandler, SocketThread.PING);
						socketThread.loopHandler.sendMessage(msg);
						long now = System.currentTimeMillis();
						long timeSinceLastRecievedPacket = now - lastRecievedPacketTimestamp;
						// Silence up to 15 s does nothing. From 15 to 30 s, a lag request goes out
						// at most once every 5 s. Beyond 30 s, the client reconnects unless the
						// last reconnect was under two minutes ago. Example: 40 s of silence with
						// the last reconnect 90 s ago shuts down and shows the login screen.
						if (timeSinceLastRecievedPacket > DELAY_BEFORE_CONNECTION_CHECK) {
							if (timeSinceLastRecievedPacket > MAX_TIME_IDLE) {
								if (now - lastReconnectionAttempt > 2 * 60 * 1000) {
									onConnectionError(new Exception("No incoming messages for " + timeSinceLastRecievedPacket
									        + "ms"));
								} else {
									shutdownConnection();
									BaseActivity.switchToLoginScreen();
									Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), BaseApplication.getInstance().getString(R.string.broken_connection));
									hideNotification();
								}
							} else {
								Log.d(timeSinceLastRecievedPacket + "ms since last packet recieved, sending lag");
								if (now - lastLagCheckTimestamp > MAX_LAG_FREQUENCY) {
									lastLagCheckTimestamp = System.currentTimeMillis();
									// The request carries the current player's pid, tid -1 and
									// time 0. With no current player the call throws, and the
									// catch below skips this tick.
									sendLagMode(LagMode.LAG_REQ, dataProvider.getCurrentPlayer().getPid(), -1, 0);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Skipping ping loop run");
					e.printStackTrace();
				}
			}
			// The tick reschedules even after an exception. When onConnectionError reconnects,
			// shutdownConnection stops this timer, so only the new connection's timers keep
			// running.
			if (this.running) {
				handler.postDelayed(this, pingInterval);
			}
		}
	}

	/**
	 * Polls every 500 ms. readPacket takes only bytes already available, so a packet can wait up
	 * to about half a second before it is read.
	 */
	private class ReadTimer implements Runnable {
		private static final int INTERVAL_MS = 500;
		private Handler handler;
		private boolean running;

		public void start(Handler handler) {
			this.running = true;
			this.handler = handler;
			handler.postDelayed(this, INTERVAL_MS);
		}

		public void stop() {
			if (this.running) {
				this.running = false;
				handler.removeCallbacks(this);
				handler = null;
			}
		}
		@Override
		public void run() {
			try {
				SocketThread socketThread = getSocketThread();
				if (socketThread != null) {
					if (socketThread.loopHandler != null) {
						Message msg = Message.obtain(socketThread.loopHandler, SocketThread.READ);
						socketThread.loopHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Skipping read loop run");
					e.printStackTrace();
				}
			}
			if (this.running) {
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	}

	/**
	 * Only logged. The body is left unread.
	 */
	private void onRecieveProtocolVersion(DataInputStream istream) throws IOException {
		Log.d("Protocol version message recieved");
	}

	/**
	 * Body: an unsigned 16-bit pid, then a 32-bit count. This reply confirms the login, so the
	 * reconnect dialog is hidden here.
	 */
	private void onRecieveYouAre(DataInputStream istream) throws IOException {
		int pid = istream.readUnsignedShort();
		int rcLeft = istream.readInt();
		HTTPClient.getInstance().setBalanceDidChange(false);
		dataProvider.setIAm(pid, rcLeft);
		hideConnectionProblemsDialog();
	}

	/**
	 * Builds a two-byte category/number body and feeds it to onRecieveError on the caller's
	 * thread. write keeps only the low 8 bits, so for example 256 arrives as 0. I/O errors are
	 * rethrown unchecked.
	 */
	public void emulateError(int category, int number) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream ostream = new DataOutputStream(bostream);
			ostream.write(category);
			ostream.write(number);
			byte[] buffer = bostream.toByteArray();
			onRecieveError(new DataInputStream(new ByteArrayInputStream(buffer)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Body: an unsigned category byte, then an unsigned number byte. The pair selects text that is
	 * either posted under the error title (err) or under "Message" (msg). Pairs not listed, and
	 * those mapped to null, show nothing.
	 */
	private void onRecieveError(DataInputStream istream) throws IOException {
		int category = istream.readUnsignedByte();
		int number = istream.readUnsignedByte();
		String err = null;
		String msg = null;
		switch (category) {
		case 0:
			switch (number) {
			case 0:
				err = null;
				break;
			case 1:
				err = null;
				break;
			case 2:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_TWICE);
				break;
			case 3:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_BADPASS);
				break;
			case 4:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_EXIST);
				break;
			// Number 5 also ends the session and shows the login screen.
			case 5:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_NONEXIST);
				hideConnectionProblemsDialog();
				shutdownConnection();
				BaseActivity.switchToLoginScreen();
				hideNotification();
				break;
			case 6:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_BANNED);
				break;
			case 7:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_FULL);
				break;
			case 8:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_PLEASE);
				break;
			case 9:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_DOWN);
				break;
			case 10:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_SHUTDOWN_PROGRESS);
				break;
			case 11:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_MONEY);
				break;
			case 12:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_WRONG_PROTOCOL);
				break;
			case 13:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_ENTER_ROOM);
				break;
			case 14:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_RESERVED2);
				break;
			case 15:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_NOT_PASSED);
				break;
			case 16:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING);
				break;
			case 17:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_CONNECTED);
				break;
			case 18:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_HOST_NOTFOUND);
				break;
			case 19:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING_PASSWORD);
				break;
			case 20:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_RECONNECT);
				break;
			case 21:
				err = BaseApplication.getInstance().getString(R.string.LOGIN_RC_FORCE);
				break;
			}
			break;
		case 1:
			switch (number) {
			case 0:
				err = BaseApplication.getInstance().getString(R.string.TABLE_OK);
				break;
			case 1:
				err = BaseApplication.getInstance().getString(R.string.TABLE_ALREADY_ON);
				break;
			case 2:
				err = null;
				break;
			case 3:
				err = BaseApplication.getInstance().getString(R.string.TABLE_UNINVITED);
				break;
			case 4:
				err = BaseApplication.getInstance().getString(R.string.TABLE_REOPTION);
				break;
			case 5:
				err = BaseApplication.getInstance().getString(R.string.TABLE_NOT_CREATOR);
				break;
			case 6:
				err = BaseApplication.getInstance().getString(R.string.TABLE_FULL);
				break;
			case 7:
				err = BaseApplication.getInstance().getString(R.string.TABLE_SERVER_FULL);
				break;
			case 8:
				err = BaseApplication.getInstance().getString(R.string.TABLE_NOT_PLAYER);
				// Number 8 starts a reconnect. An exception from it reaches the dispatch catch in
				// readPacket and is logged there.
				hideConnectionProblemsDialog();
				reconnect();
				break;
			case 9:
				err = BaseApplication.getInstance().getString(R.string.TABLE_NONEXIST);
				break;
			case 10:
				err = BaseApplication.getInstance().getString(R.string.TABLE_NO_INVITEE);
				break;
			case 11:
				err = BaseApplication.getInstance().getString(R.string.TABLE_INVITE_DECL);
				break;
			case 12:
				err = BaseApplication.getInstance().getString(R.string.TABLE_OPPONENT_LEFT);
				break;
			case 13:
				err = BaseApplication.getInstance().getString(R.string.TABLE_ASK_CLOSE);
				break;
			case 14:
				err = BaseApplication.getInstance().getString(R.string.TABLE_WAIT_OPPONENT);
				break;
			case 15:
				err = BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT);
				break;
			case 16:
				err = BaseApplication.getInstance().getString(R.string.TABLE_U_A_INVITED);
				break;
			case 17:
				err = BaseApplication.getInstance().getString(R.string.TABLE_TOO_MANY);
				break;
			case 18:
				err = BaseApplication.getInstance().getString(R.string.TABLE_YOU_LEFT);
				break;
			case 19:
				err = BaseApplication.getInstance().getString(R.string.TABLE_JOINED);
				break;
			case 20:
				msg = BaseApplication.getInstance().getString(R.string.TABLE_BANNED);
				break;
			}
			// Any non-zero table result, including ones with no text, is reported to the data
			// provider as a join error.
			if (number != 0) {
				dataProvider.onJoinError();
			}
			break;
		case 3:
			switch (number) {
			case 0:
				err = BaseApplication.getInstance().getString(R.string.PLAY_OK);
				break;
			case 1:
				err = BaseApplication.getInstance().getString(R.string.PLAY_NO_START);
				break;
			case 2:
				err = BaseApplication.getInstance().getString(R.string.PLAY_NO_TURN);
				break;
			case 3:
				err = BaseApplication.getInstance().getString(R.string.PLAY_ILLEGAL);
				break;
			case 4:
				err = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_START);
				break;
			case 11:
				err = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_CONFIRM);
				break;
			case 12:
				err = BaseApplication.getInstance().getString(R.string.PLAY_REFUSED);
				break;
			case 13:
				err = null;
				break;
			case 14:
				err = BaseApplication.getInstance().getString(R.string.PLAY_RESERVED1);
				break;
			case 20:
				err = BaseApplication.getInstance().getString(R.string.PLAY_REVIEW);
				break;
			}
			break;
		case 4:
			switch (number) {
			case 0:
				err = BaseApplication.getInstance().getString(R.string.COMMAND_OK);
				break;
			case 1:
				err = BaseApplication.getInstance().getString(R.string.COMMAND_UNKNOWN);
				break;
			case 2:
				err = BaseApplication.getInstance().getString(R.string.COMMAND_FORMAT);
				break;
			case 4:
				err = BaseApplication.getInstance().getString(R.string.COMMAND_NO_PLAYER);
				break;
			}
			break;
		case 6:
			switch (number) {
			case 0:
				err = BaseApplication.getInstance().getString(R.string.NOT_IMPLEMENTED);
				break;
			case 1:
				err = BaseApplication.getInstance().getString(R.string.TOO_MANY_OFFERS);
				break;
			case 2:
				err = BaseApplication.getInstance().getString(R.string.VARI_TO_ALL_FREQUENT);
				break;
			case 3:
				err = BaseApplication.getInstance().getString(R.string.VARI_PLEASE_WAIT);
				break;
			case 4:
				err = BaseApplication.getInstance().getString(R.string.VARI_INCORRECT_TIME);
				break;
			case 5:
				err = BaseApplication.getInstance().getString(R.string.VARI_HELP_NOT_FOUND);
				break;
			case 6:
				err = BaseApplication.getInstance().getString(R.string.VARI_NOT_VIP);
				break;
			case 7:
				err = BaseApplication.getInstance().getString(R.string.VARI_VIPCASH);
				break;
			case 8:
				err = BaseApplication.getInstance().getString(R.string.VARI_SEND_DIRECT);
				break;
			case 9:
				err = BaseApplication.getInstance().getString(R.string.VARI_RC_OPPCONN);
				break;
			case 10:
				err = BaseApplication.getInstance().getString(R.string.VARI_TPM_EXP);
				break;
			case 11:
				err = BaseApplication.getInstance().getString(R.string.VARI_FOR_VIP_ONLY);
				break;
			case 12:
				err = BaseApplication.getInstance().getString(R.string.VARI_1_MINUTE);
				break;
			}
			break;
		case 7:
			switch (number) {
			case 0:
				err = BaseApplication.getInstance().getString(R.string.TOUR_ENTER);
				break;
			// Numbers 1 to 4 also hide the progress view, which leaves number 0 with only its
			// message.
			case 1:
				err = BaseApplication.getInstance().getString(R.string.TOUR_CANT_START);
				TabBarActivity.setProgressViewVisible(false);
				break;
			case 2:
				err = BaseApplication.getInstance().getString(R.string.TOUR_NO_ACCOUNT);
				TabBarActivity.setProgressViewVisible(false);
				break;
			case 3:
				err = BaseApplication.getInstance().getString(R.string.TOUR_CANT_WATCH);
				TabBarActivity.setProgressViewVisible(false);
				break;
			case 4:
				err = BaseApplication.getInstance().getString(R.string.TOUR_DIF_OPPONENT);
				TabBarActivity.setProgressViewVisible(false);
				break;
			}
			break;
		}
		// The log and the post both happen only when a text was chosen.
		if (err != null) {
			Log.e(String.format("Tcp client error message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s",
			        category, number, err));
            Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), err);
		}
		if (msg != null) {
			Log.e(String.format("Tcp client message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s",
			        category, number, msg));
			Messenger.getInstance().postMessage("Message", msg);
		}
	}

	/**
	 * Payload: CP_LOGIN, a zero byte, then user and session, each written by writeUTF as a 2-byte
	 * length plus modified UTF-8. With no socket thread the dereference throws, the catch swallows
	 * it and nothing is sent. Every send method below shares this behaviour.
	 */
	private void sendLogin() {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_LOGIN);
			dostream.writeByte(0);
			dostream.writeUTF(usr);
			dostream.writeUTF(session);
			Log.d("Sending login: " + usr);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reports the client as "android " followed by the app's version name. A package lookup
	 * failure also drops the packet silently.
	 */
	private void sendIdentification() {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_SCOMMAND);
			dostream.writeByte(0);
			Context context = BaseApplication.getInstance();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            dostream.writeUTF("android " + pInfo.versionName);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Payload: CP_TABLE_JOIN, a 16-bit table id, then the mode byte.
	 */
	void sendJoinTable(int tid, JoinMode joinMode) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_TABLE_JOIN);
			dostream.writeShort(tid);
			dostream.writeByte(joinMode.value);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Holds the arguments of one delayed dice request and replays them with zero delay.
	 */
	private class SendDiceRunnable implements Runnable {
		private int pid;
		private int tid;

		@Override
		public void run() {
			TCPClient.this.sendDice(pid, tid, 0);
		}
	}

	/**
	 * At most one delayed request is pending. Each sendDice call cancels it.
	 */
	private SendDiceRunnable delayedDice;

	/**
	 * Example: sendDice(p, t, 1500) followed within 1.5 s by sendDice(p, t, 0) sends exactly one
	 * request, immediately. A delay of 0 or less sends now. Payload: CP_PLAY, the GET_DICE byte,
	 * pid, tid.
	 */
	public void sendDice(int pid, int tid, int afterDelayMS) {
		if (delayedDice != null) {
			mainLoopHandler.removeCallbacks(delayedDice);
		}
		if (afterDelayMS > 0) {
			delayedDice = new SendDiceRunnable();
			delayedDice.pid = pid;
			delayedDice.tid = tid;
			mainLoopHandler.postDelayed(delayedDice, afterDelayMS);
		} else {
			try {
				ByteArrayOutputStream bostream = new ByteArrayOutputStream();
				DataOutputStream dostream = new DataOutputStream(bostream);
				dostream.writeByte(Codes.CP_PLAY);
				dostream.writeByte(PlayCommand.GET_DICE.value);
				dostream.writeShort(pid);
				dostream.writeShort(tid);
				Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
				socketThread.loopHandler.sendMessage(msg);
				dostream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Payload: CP_GM_COMMAND, pid, tid and cmd as 16-bit values, a length byte, then the command's
	 * bytes in the platform charset. writeByte keeps only the low 8 bits of the length, so a
	 * command over 255 bytes does not fit. A null command throws inside the try and nothing is
	 * sent.
	 */
	public void sendCommand(int pid, int tid, int cmd, String command) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_GM_COMMAND);
			dostream.writeShort(pid);
			dostream.writeShort(tid);
			dostream.writeShort(cmd);
			dostream.writeByte(command.getBytes().length);
			dostream.write(command.getBytes());
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Payload: CP_PLAY, the command byte, pid, tid. The GET_DICE check throws before the try, so
	 * it reaches the caller.
	 */
	public void sendPlay(PlayCommand command, int pid, int tid) {
		if (command == PlayCommand.GET_DICE) {
			throw new RuntimeException("Use sendDice method to send GET_DICE command.");
		}
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_PLAY);
			dostream.writeByte(command.value);
			dostream.writeShort(pid);
			dostream.writeShort(tid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Queued as QUIT rather than WRITE, so the socket thread shuts the connection down after
	 * writing the single CP_QUIT byte.
	 */
	void sendQuit() {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_QUIT);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.QUIT, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Payload: CP_ALIVE followed by the mode byte.
	 */
	void sendAlive(byte mode) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_ALIVE);
			dostream.writeByte(mode);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Body: unsigned 16-bit pid, UTF name, unsigned 16-bit rating, 32-bit status, join flag, away
	 * flag, then an unsigned 16-bit avatar id.
	 */
	private void onRecieveJoin(DataInputStream istream) throws IOException {
		int pid = istream.readUnsignedShort();
		String name = istream.readUTF();
		int rating = istream.readUnsignedShort();
		int status = istream.readInt();
		boolean join = istream.readBoolean();
		boolean away = istream.readBoolean();
		int avatar = istream.readUnsignedShort();
		Player newPlayer = new Player(pid, name, rating, status, join, away, avatar);
		dataProvider.joinPlayer(newPlayer);
	}

	/**
	 * Body: unsigned 16-bit pid, then an unsigned reason byte.
	 */
	private void onRecieveLeave(DataInputStream istream) throws IOException {
		int pid = istream.readUnsignedShort();
		int reason = istream.readUnsignedByte();

		dataProvider.leavePlayer(pid, reason);
	}

	/**
	 * Body: signed 16-bit pid, a type byte, an unsigned 16-bit size, then up to size bytes of
	 * image data.
	 */
	private void onRecieveAvatar(DataInputStream istream) throws IOException {
		int pid = istream.readShort();
		int type = istream.readUnsignedByte();
		int size = istream.readUnsignedShort();
		byte[] data = new byte[size];
		istream.read(data, 0, size);
		dataProvider.updatePlayerAvatar(pid, type, data);
	}

	/**
	 * Payload: CP_MOVE, 16-bit tid, 32-bit time, one byte holding move.length() in characters,
	 * then the bytes produced by the provider's decoder.
	 */
	public void sendMove(String move, int tid, int time) {
		try {
			Log.d("Sending move to server: " + move + ", tid = " + tid + ", time = " + time);
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_MOVE);
			dostream.writeShort(tid);
			dostream.writeInt(time);
			dostream.writeByte(move.length());
			dostream.write(dataProvider.getDecoder().encode(move));
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A signed 16-bit tid. TableOptions reads the rest of the body.
	 */
	private void onRecieveTableOpt(DataInputStream istream) throws IOException {
		int tid = istream.readShort();
		TableOptions opt = new TableOptions(istream);
		dataProvider.joinTable(tid, opt);
	}

	/**
	 * Payload: CP_TABLE_SERVE and a 16-bit tid, then whatever TableOptions writes.
	 */
	public void sendTable(int tid, TableOptions tblOptions) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream ostream = new DataOutputStream(bostream);
			ostream.writeByte(Codes.CP_TABLE_SERVE);
			ostream.writeShort(tid);
			tblOptions.writeToStream(ostream);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			ostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Wire order is mode, tid, pid, which is not the parameter order.
	 */
	public void sendTableOp(int pid, int tid, TableOpMode mode) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream ostream = new DataOutputStream(bostream);
			ostream.writeByte(Codes.CP_TABLE_OP);
			ostream.writeByte(mode.value);
			ostream.writeShort(tid);
			ostream.writeShort(pid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			ostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Payload: CP_FINGER followed by a 16-bit pid.
	 */
	public void sendFingerPid(int pid) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_FINGER);
			dostream.writeShort(pid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Payload of 14 bytes: code, mode, 16-bit pid, 16-bit tid, 64-bit time (1 + 1 + 2 + 2 + 8).
	 * This is the only send that logs a failure.
	 */
	public void sendLagMode(LagMode lagReq, int pid, int tid, long time) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_LAG);
			dostream.writeByte(lagReq.value);
			dostream.writeShort(pid);
			dostream.writeShort(tid);
			dostream.writeLong(time);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
			Log.e("Cannot send lag");
		}
	}

	/**
	 * A positive mode is kept as the receiver pid of a pending message, so the server's echo can
	 * be matched in onRecieveMessage. Payload: CP_MESSAGE, 16-bit mode, 16-bit tid, UTF text.
	 */
	public void sendMessage(int tid, String text, int mode) {
		if (mode > 0) {
			outgoingMessages.add(new OutgoingMessage(dataProvider.getCurrentPlayer().getPid(), mode, text));
		}
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_MESSAGE);
			dostream.writeShort(mode);
			dostream.writeShort(tid);
			dostream.writeUTF(text);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A sent chat line waiting for its echo. recieverPid holds the mode value passed to
	 * sendMessage.
	 */
	private static class OutgoingMessage {
		final int senderPid;
		final int recieverPid;
		final String text;

		public OutgoingMessage(int senderPid, int recieverPid, String text) {
			this.senderPid = senderPid;
			this.recieverPid = recieverPid;
			this.text = text;
		}
	}

	/**
	 * Entries leave the list only when an echo with matching text arrives.
	 */
	private LinkedList<OutgoingMessage> outgoingMessages = new LinkedList<OutgoingMessage>();

	/**
	 * Payload: CP_INVITE, the type byte, pid, tid.
	 */
	public void sendInvite(int pid, int tid, InviteType type) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_INVITE);
			dostream.writeByte(type.value);
			dostream.writeShort(pid);
			dostream.writeShort(tid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Wire order is type, tid, pid, although pid comes first among the parameters.
	 */
	public void sendService(ServiceType type, int pid, int tid) {
		try {
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			DataOutputStream dostream = new DataOutputStream(bostream);
			dostream.writeByte(Codes.CP_SERVICE);
			dostream.writeByte(type.value);
			dostream.writeShort(tid);
			dostream.writeShort(pid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, bostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dostream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Body: type byte, 16-bit pid, 16-bit tid, UTF text, UTF color. For the current player's own
	 * lines, the first pending entry with the same text, ignoring case, supplies the receiver and
	 * is removed; otherwise the receiver is -1. Example: sendMessage(t, "hi", 42) and then an echo
	 * of "Hi" from me gives receiver 42.
	 */
	private void onRecieveMessage(DataInputStream istream) throws IOException {
		byte type = istream.readByte();
		int pid = istream.readShort();
		int tid = istream.readShort();
		String text = istream.readUTF();
		String color = istream.readUTF();
		Log.d("Message: " + text + " color: " + color + " type: " + type);
		int recievedPid = -1;
		if (dataProvider.getCurrentPlayer() != null && pid == dataProvider.getCurrentPlayer().getPid()) {
			OutgoingMessage pendingMessage = null;
			for (OutgoingMessage message : outgoingMessages) {
				if (message.text.equalsIgnoreCase(text)) {
					pendingMessage = message;
					break;
				}
			}
			if (pendingMessage != null) {
				recievedPid = pendingMessage.recieverPid;
				outgoingMessages.remove(pendingMessage);
			}
		}
		dataProvider.gotChatMessage(type, pid, recievedPid, tid, text, color);
	}

	/**
	 * A signed 16-bit pid. Player.Stat reads the rest.
	 */
	private void onRecieveStat(DataInputStream istream) throws IOException {
		int pid = istream.readShort();
		Player.Stat stat = new Player.Stat(istream);
		dataProvider.updatePlayerStat(pid, stat);
	}

	/**
	 * Body: mode byte, then a 16-bit pid, handed on in the order pid, mode.
	 */
	private void onRecieveAlive(DataInputStream istream) throws IOException {
		byte mode = istream.readByte();
		int pid = istream.readShort();
		dataProvider.gotAliveMode(pid, mode);
	}

	/**
	 * Body: unsigned type byte, 16-bit tid. The type is mapped through InviteType.fromVal.
	 */
	private void onRecieveInvite(DataInputStream istream) throws IOException {
		int type = istream.readUnsignedByte();
		int tid = istream.readShort();
		dataProvider.gotInvite(tid, InviteType.fromVal(type));
	}

	/**
	 * Body: action byte, then pid, tid and reason as 16-bit values. tid is passed first.
	 */
	private void onRecieveWin(DataInputStream istream) throws IOException {
		int action = istream.readByte();
		int pid = istream.readShort();
		int tid = istream.readShort();
		int reason = istream.readShort();
		dataProvider.gotWin(tid, pid, action, reason);
	}

	/**
	 * Body: pid, tid, cmd as 16-bit values, then one unsigned length byte, so data holds at most
	 * 255 bytes.
	 */
	private void onRecieveGame(DataInputStream istream) throws IOException {
		int pid = istream.readShort();
		int tid = istream.readShort();
		int cmd = istream.readShort();
		int size = istream.readUnsignedByte();
		byte[] data = new byte[size];
		istream.readFully(data, 0, size);
		dataProvider.gotGame(pid, tid, cmd, data);
	}

	/**
	 * Body: pid, tid, 32-bit time, then an unsigned 16-bit length of up to 65535 move bytes.
	 */
	private void onRecieveMove(DataInputStream istream) throws IOException {
		int pid = istream.readShort();
		int tid = istream.readShort();
		int time = istream.readInt();
		int size = istream.readUnsignedShort();
		byte[] move = new byte[size];
		istream.readFully(move);
		dataProvider.gotMove(pid, tid, time, move);
	}

	/**
	 * Body: status byte, tid, turn byte, a count byte, that many 32-bit times, then UTF moves. For
	 * example a count of 2 is followed by 8 bytes of times.
	 */
	private void onRecieveGameProgress(DataInputStream istream) throws IOException {
		byte status = istream.readByte();
		int tid = istream.readShort();
		byte turn = istream.readByte();
		int size = istream.readUnsignedByte();
		int[] times = new int[size];
		for (int i = 0; i < size; i++) {
			times[i] = istream.readInt();
		}
		String moves = istream.readUTF();
		dataProvider.gotGameProgress(status, tid, turn, times, moves);
	}

	/**
	 * The country code comes before the country name on the wire, but the two are passed to the
	 * provider the other way round.
	 */
	private void onRecieveFinger(DataInputStream istream) throws IOException {
		int pid = istream.readShort();
		String countryCode = istream.readUTF();
		String country = istream.readUTF();
		dataProvider.goFingerPlayer(pid, country, countryCode);
	}

	/**
	 * Body: mode byte, pid, tid, 64-bit time. This matches the layout sendLagMode writes after the
	 * code byte.
	 */
	private void onRecieveLag(DataInputStream istream) throws IOException {
		byte mode = istream.readByte();
		int pid = istream.readShort();
		int tid = istream.readShort();
		long time = istream.readLong();
		dataProvider.gotLagMode(mode, pid, tid, time);
	}

	/**
	 * Body: 16-bit type, tid, a count byte, then that many 16-bit scores.
	 */
	private void onRecieveScore(DataInputStream istream) throws IOException {
		int type = istream.readShort();
		int tid = istream.readShort();
		int size = istream.readUnsignedByte();
		int[] score = new int[size];
		for (int i = 0; i < size; i++) {
			score[i] = istream.readShort();
		}
		dataProvider.gotScore(type, tid, score);
	}

	/**
	 * Body: 16-bit type, 16-bit tid, then the deal as a UTF string.
	 */
	private void onRecieveDeal(DataInputStream istream) throws IOException {
		int type = istream.readShort();
		int tid = istream.readShort();
		String deal = istream.readUTF();
		dataProvider.gotDeal(type, tid, deal);
	}

	/**
	 * Body: type byte, pid, tid, then a 32-bit parameter.
	 */
	private void onRecieveCommand(DataInputStream istream) throws IOException {
		int type = istream.readByte();
		int pid = istream.readShort();
		int tid = istream.readShort();
		int par = istream.readInt();
		dataProvider.gotCommand(type, pid, tid, par);
	}

	/**
	 * Body: type byte followed by a UTF command string.
	 */
	private void onRecieveStringCommand(DataInputStream istream) throws IOException {
		int type = istream.readByte();
		String command = istream.readUTF();
		dataProvider.gotStringCommand(type, command);
	}

	/**
	 * Body: 16-bit pid, 32-bit float amount, 16-bit type. The amount is passed first.
	 */
	private void onMoneyRecieved(DataInputStream istream) throws IOException {
		int pid = istream.readShort();
		float money = istream.readFloat();
		int type = istream.readShort();
		dataProvider.gotMoney(money, pid, type);
	}

	/**
	 * Body: tid, a count byte, then that many 32-bit player values.
	 */
	private void onRecieveSwap(DataInputStream istream) throws IOException {
		int tid = istream.readShort();
		int size = istream.readUnsignedByte();
		int[] players = new int[size];
		for (int i = 0; i < size; i++) {
			players[i] = istream.readInt();
		}
		dataProvider.gotPlayersSwap(tid, players);
	}

	/**
	 * Body: tid, unsigned seat byte, pid. The provider receives pid before seat.
	 */
	private void onRecieveTablePlayer(DataInputStream istream) throws IOException {
		int tid = istream.readShort();
		int seat = istream.readUnsignedByte();
		int pid = istream.readShort();
		dataProvider.tablePlayerJoined(tid, pid, seat);
	}

	/**
	 * Same layout as the table-player packet: tid, seat, pid.
	 */
	private void onRecieveTableLeave(DataInputStream istream) throws IOException {
		int tid = istream.readShort();
		int seat = istream.readUnsignedByte();
		int pid = istream.readShort();
		dataProvider.tablePlayerLeft(tid, pid, seat);
	}

	/**
	 * The owner id is read unsigned, from 0 to 65535.
	 */
	private void onRecieveTableOwn(DataInputStream istream) throws IOException {
		int tid = istream.readShort();
		int ownerId = istream.readUnsignedShort();
		dataProvider.tableOwnerChanged(tid, ownerId);
	}

	@Override
	public void onActivityDidAppear(Activity currentActivity) {
		// Returning to the foreground cancels a pending idle disconnect.
		mainLoopHandler.removeCallbacks(disconnectRunnable);
	}

	@Override
	public void onActivityDidDisappear() {
		mainLoopHandler.removeCallbacks(disconnectRunnable);
		// Each time the app leaves the foreground the 5-minute countdown restarts from zero.
		mainLoopHandler.postDelayed(disconnectRunnable, IDLE_TIMEOUT_MS);
	}

	/**
	 * While the current player is in a game in progress at their table, the disconnect is put off
	 * by another 30 s and checked again. For example, a game still running at the 5-minute mark is
	 * checked again at 5:30, 6:00 and so on.
	 */
	private Runnable disconnectRunnable = new Runnable() {
		@Override
		public void run() {
			if(dataProvider != null) {
    			BaseTable myTable = dataProvider.getMyTable();
    			Player me = dataProvider.getCurrentPlayer();
    			if(myTable != null && me != null && me.isPlaying(myTable) && myTable.getGameState().isGameInProgress()) {
    				mainLoopHandler.postDelayed(disconnectRunnable, 30000);
    				return;
    			}
			}
			Log.i("Application was in background for " + (TCPClient.IDLE_TIMEOUT_MS / 1000) + " seconds, disconnecting tcp...");
			disconnect();
		}
	};

	/**
	 * Stops NotificationService. Called whenever the session ends at the login screen, and when a
	 * watcher's table is reset on reconnect.
	 */
	private void hideNotification() {
		Intent stopNotification = new Intent(BaseApplication.getInstance(), NotificationService.class);
		BaseApplication.getInstance().stopService(stopNotification);
	}
	
    /**
     * Takes effect from the next scheduled ping tick, because PingTimer reads the field each time
     * it schedules one.
     */
    public void setPingInterval(long pingInterval) {
		this.pingInterval = pingInterval;
	}
}
