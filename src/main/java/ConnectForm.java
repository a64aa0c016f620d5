/*
 * Progress screen that downloads a URL on a worker thread and then opens it in a ReaderCanvas. The
 * constructor splits off any '#' label, shows a ticker and gauge, and starts InternetConnection
 * last, after every field the worker reads is set. Stop sets the shared stopped flag and closes
 * the shared connection, and the worker checks that flag after blocking calls so it quits without
 * building a canvas.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.Ticker;

public class ConnectForm extends Form implements CommandListener { 
	String url;
	int pos;
	String label;
	Connection connection;
	Gauge gauge;
	Thread thread;
	boolean stopped;
	MobiBrowser browser;

	final static int INIT_BUF_SIZE = 8*1024;
	final static int BUF_SIZE_EXTENT = 16*1024;
	static boolean hasFileConnection = false;

	static { 
		try { 
			Class.forName("javax.microedition.io.file.FileConnection");
			hasFileConnection = true;
		} catch(ClassNotFoundException x) {}
	}

	static class InternetConnection extends Thread { 
		private final ConnectForm form;
			
		InternetConnection(ConnectForm theForm) { 
			form = theForm;
		}

		public void run() { 
			Connection conn = null;
			InputStream in = null;
			
			try{ 
				try {
					byte[] content;
					int contentLength = -1;
					if (form.url.startsWith("jar://")) { 
						in = getClass().getResourceAsStream(form.url.substring(6));
					} else if (form.url.startsWith("file://") && !hasFileConnection) { 
						in = getClass().getResourceAsStream(form.url.substring(7));
					} else { 
						conn = Connector.open(form.url);
						// Stored on the form so Stop can close it from the UI thread and unblock a
						// pending read.
						form.connection = conn;
						if (conn instanceof HttpConnection) { 
							HttpConnection hc = (HttpConnection) conn;
							hc.setRequestMethod(HttpConnection.GET);
							hc.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
							hc.setRequestProperty("Content-Language", Locale.LANGUAGE_CODE);
							hc.setRequestProperty("Accept-charset", "windows-1251, win. x-cp1251, cp1251, cp-1251");
							in = hc.openInputStream();
							if (form.stopped) { 
								return;
							}
							hc.getType();
							// HttpConnection.getLength gives -1 when no length is sent, which
							// selects the growing-buffer branch below.
							contentLength = (int) hc.getLength();
						} else {
							in = ((InputConnection)conn).openInputStream();
						}
					}
					if (conn != null && "com.mot.cldc.io.j2me.http.Protocol".equals(conn.getClass().getName())) { 
						// Motorola HTTP streams: the buffer keeps 4 spare bytes and a lone -1 byte ends the data
						if (contentLength >= 0) { 
							form.gauge.setMaxValue(contentLength);
							content = new byte[contentLength + 4];
							int n = 0;
							while (n < contentLength) { 
								int rc = in.read(content, n, contentLength - n);
								if (form.stopped) { 
									return;
								}
								if (rc < 0) { 
									form.browser.error(Locale.CONNECTION_FAILURE);
									return;
								}
								n += rc;
								form.gauge.setValue(n);
							}
						} else { 
							content = new byte[INIT_BUF_SIZE];
							int offs = 0;
							while (true) { 
								if (form.stopped) { 
									return;
								}
								int rc = in.read(content, offs, content.length - offs - 4);	
								if (rc < 0) { 
									break;
								}
								// The byte is not added to offs, so it is left out of the content
								// length.
								if (rc == 1 && content[offs] == -1) { // terminator								
									break;
								}
								offs += rc;
								if (offs + 4 == content.length) { // grow buffer								
									// Growth matches the plain branch below but keeps 4 bytes
									// spare: with offs 8188 the array goes from 8192 to 8192 +
									// 16384 = 24576.
									byte[] newContent = new byte[(offs+4)*2 < BUF_SIZE_EXTENT ? (offs+4)*2 : offs+4 + BUF_SIZE_EXTENT];
									System.arraycopy(content, 0, newContent, 0, offs);
									content = newContent;
								}
							}
							// The array may be longer than the data; ReaderCanvas gets
							// contentLength to know how many bytes are valid.
							contentLength = offs;
						}
					} else { 
						if (contentLength >= 0) { 
							form.gauge.setMaxValue(contentLength);
							// With a known length the array is exact and the gauge tracks bytes
							// read; a stream that ends early is a connection failure.
							content = new byte[contentLength]; 
							int n = 0;
							while (n < contentLength) { 
								int rc = in.read(content, n, contentLength - n);
								if (form.stopped) { 
									return;
								}
								if (rc < 0) { 
									form.browser.error(Locale.CONNECTION_FAILURE);
									return;
								}
								n += rc;
								form.gauge.setValue(n);
							}
						} else { 
							content = new byte[INIT_BUF_SIZE];
							int offs = 0;
							while (!form.stopped) { 
								int rc = in.read(content, offs, content.length - offs);
								if (rc < 0) {
									break;							
								} 													
								offs += rc;
								if (offs == content.length) { // grow buffer								
									// Doubling is used only while the doubled size is below 16 KB;
									// from the 8 KB start, 8192 * 2 is not below 16384, so the
									// first growth gives 8192 + 16384 = 24576 and each later one
									// adds 16384.
									byte[] newContent = new byte[offs*2 < BUF_SIZE_EXTENT ? offs*2 : offs + BUF_SIZE_EXTENT];
									System.arraycopy(content, 0, newContent, 0, offs);
									content = newContent;
								}
							}
							contentLength = offs;
						}
					}
					if (!form.stopped) { 
						new ReaderCanvas(form.url, form.pos, form.label, content, contentLength, form.browser);
					}
				} finally {
					if (in != null) { 
						in.close();
					}
					if (conn != null) { 
						conn.close();
					}
				}
			} catch(Exception x) {
				x.printStackTrace();
				System.out.println("Exception " + x);
				if (!form.stopped) { // Stop closed the connection: no failure to report
					form.browser.error(Locale.CONNECTION_FAILURE);
				}
			}
		}
	}

	ConnectForm(String url, int pos, MobiBrowser browser) { 
		super(MobiBrowser.removeHttpPrefix(url));
		String fullUrl = url.indexOf("://") > 0 ? url : "http://" + url;
		this.pos = pos;
		this.browser = browser;
		int sharp = fullUrl.lastIndexOf('#');
		if (sharp >= 0) { 		
			this.url = fullUrl.substring(0, sharp);
			this.label = fullUrl.substring(sharp+1);
		} else { 		
			this.url = fullUrl;
		}
		setCommandListener(this);
		addCommand(MobiBrowser.STOP_CMD);
		setTicker(new Ticker(Locale.CONNECTING + MobiBrowser.removeHttpPrefix(fullUrl)));
		// Non-interactive gauge with a placeholder maximum of 10; the worker replaces it with the
		// byte count when the length is known.
		gauge = new Gauge(null, false, 10, 0);
		append(gauge);
		Display.getDisplay(browser).setCurrent(this);
		thread = new InternetConnection(this);
		thread.start();
	}

	public void commandAction(Command c, Displayable d) { 
		if (c == MobiBrowser.STOP_CMD) { 
			// The flag is set before closing, so the read that fails on the closed connection is
			// treated as a stop.
			stopped = true;
			if (connection != null) { 
				try { 
					connection.close();
				} catch(IOException x) {}
			}
		}
		Display.getDisplay(browser).setCurrent(browser.menu);
	}
}
