/*
 * Launches the racing game as a MIDlet and holds its saved settings in static fields. startApp
 * shows a first canvas and starts a thread whose run method does the setup: it loads saved data
 * from an encrypted record store, reads the application properties, builds the online game URL,
 * trims the main menu, picks a language from the stored id, then runs the canvas game loop until
 * it returns and the MIDlet shuts itself down. saveData and loadData serialize fields to bytes and
 * pass them through writeRecord and openRecord, which encrypt or decrypt them in 8-byte XTEA
 * blocks.
 */
package z.playw.planet51racer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import racer.RaceCanvas;
import racer.SoundManager;

public class Mid extends MIDlet implements Runnable {
	
	public static Mid instance;
	public static String version;
	
	private static Display display;
	private static Thread thread;
	
	/** The game canvas */
	private static RaceCanvas canvas;
	
	public static byte[] pairs = {1,0,1,0,1,0,1,0,1,3,1,3,1,3,1,4,1,2};
	
	private static String zedId = "";
	private static String extraData1 = "";
	private static String extraData2 = "";
	
	private static String sourceCountry = "";
	private static String sourceId = "";
	private static String rapsCode = "";
	private static String serviceId = "";
	public static String mgInfoUrl = "";
	
	private static boolean gmgEnabled = false;
	private static String gmgMode = "";
	private static String gmgUrl = "";
	private static String optExtendedData = "";
	
	private static long timestamp = 0;
	private static String pwCu;
	
	/**
	 * Five high scores, read and written in index order by loadData and saveData; loadData
	 * allocates the array, so saveData must not run before it.
	 */
	public static int[] scores = null;
	private static int[] defaultScores = {30000, 25000, 20000, 15000, 10000};
	public static int unlockedLevels = 0;
	
	private static String pgServer;
	public static String gameUrl;
	
	private static boolean pgEnabled = false;
	public static boolean onlineEnabled = true;
	private static boolean moreGamesEnabled = false;
	public static boolean soundEnabled;
	
	/**
	 * The language arrays run in parallel and are indexed by languageIndex, where -1 means no
	 * language has been chosen or saved yet.
	 */
	public static short[] languageItems = new short[]{0, 1, 2, 3, 4};
	 
	public static final String[] languageTitles = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
	public static final String[] languageNames = {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"};
	public static String[] languageCodes = {"en", "fr", "de", "it", "es"};
	
	public static int languageIndex = -1;
	
	// save/load encryption (XTEA) key
	private static int[] xteaKey = {0, 0, 0, 0};
	
	public static final int[]  radarCenter = {176,32};
	public static final int[]  dialogX = {0,0};
	private static final int[]  size0 = {64,64};
	public static final int[]  dialogWidth = {208,208};
	public static final int[]  dialogHeight = {85,85};
	
	public static final byte[] shapePoints = {
			17,0, 13,5, 6,8, 0,10, -8,10, -14,8, -14,-8, -8,-10, 0,-10, 6,-8, 13,-5, 17,0
			};
	
	public static final short[] hudLayout = {
			96,44, 97,46, 48,32, 20,50, 14,7, 13,14, 75,18, 89,23, 128,47, 147,25,
			30,39, 30,39, 45,36, 48,32, 47,42
			};
	
	public static final short[] iconsA = {15,43, 34,43, 14,20, 53,43, 72,43};
	public static final short[] iconsB = {93,43, 100,43, 14,20, 107,43, 114,43};
	
	public static final int laneOffsets[] = {23, 10, 10, 10, 10};
	
	public static final int resultIconPos[] = {60, 79};
	
	public static final byte[]  probeOffsets = {
			-13,-6, 13,-6, 0,-9, -13,6, 13,6, 0,9, -18,0, 18,0, 0,-9, 18,0, 13,-6, -18,0, 0,9,
			-13,6, -13,-6, 13,6, 13,-6, 13,6, 18,0, -13,-6, -13,6, -18,0, 0,-9, 0,9, 13,-6, 13,6, 18,
			0, -13,-6, -13,6, -18,0, 0,-9, 0,9, 18,0, 0,9, 13,6, 0,-9, -18,0, -13,-6, 13,-6, -13,6, 13,
			6, -13,6, 0,9, 13,-6, -13,-6, 0,-9, 18,0, -18,0, 13,6, -13,6, 0,9, 13,-6, -13,-6, 0,-9, 18,
			0, -18,0, 0,9, -18,0, -13,6, 18,0, 0,-9, 13,-6, 13,6, -13,-6, -13,6, -13,-6, -18,0, 13,6,
			13,-6, 18,0, 0,9, 0,-9, -13,6, -13,-6, -18,0, 13,6, 13,-6, 18,0, 0,9, 0,-9, -18,0, 0,-9,
			-13,-6, 0,9, 18,0, 13,6, -13,6, 13,-6, -13,-6, 13,-6, 0,-9, -13,6, 13,6, 0,9, -18,0, 18,0
		};
	
	static {
		// unused layout values
		int[] anchors = {35, 0, 45, 0, 44, 10, 144, 10, 44, -5};
		int[] order = {1, 2, 3, 0, 4};
		int[] shifts = {0, 0, -10, 0, 30, 20};
		byte[] lines = {-8, 0, 7, 3, 0, 8, 4, 15};
		int[] boxes = {52, 170, 35, size0[1] + dialogHeight[1] + 6};
		short[] marks = {7, 34, 74, 18, 84, 34, 39, 18};
	}
	
	public void startApp() {
		// Only the first start does setup; a resume after pauseApp skips to the check below and
		// just shows the existing canvas again.
		if (instance == null) {
			display = Display.getDisplay(this);
			// Create display
			canvas = new RaceCanvas();
			RaceCanvas.running = false;
			
			// Set to current display
			display.setCurrent(canvas);
			canvas.repaint();
			// The field is cleared after the first canvas is shown, so run() sees null and builds
			// the canvas the game loop uses.
			canvas = null;
			
			instance = this;
			display = Display.getDisplay(this);
			thread = new Thread(this);
			thread.start();
		}
		if (canvas != null) {
			display.setCurrent(canvas);
		}
	}
	
	protected void destroyApp(boolean b) throws MIDletStateChangeException {
		SoundManager.getInstance().stopAll();
		
        // Releases canvas resources after sound stops, then drops the reference; this expects
        // run() to have created a canvas.
        canvas.releaseFonts();
        canvas.unloadLevel();
		canvas.unloadMenu();
        canvas = null;
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void run() {
		// Loading comes first, so a saved languageIndex is in place before the country-based
		// choice below and saveData has a scores array.
		loadData();
		
		version = getAppProperty("MIDlet-Version");		
		
		pwCu = getAppProperty("pw_cu");
		if (pwCu == null) pwCu = "NONE";
		
		gmgMode = getAppProperty("GMG-Mode");
		if (gmgMode == null) gmgMode = "";
		
		gmgUrl = getAppProperty("GMG-URL");
		if (gmgUrl == null) gmgUrl = "";
		
		// GMG is enabled only when its mode is "on" or "ON" and a non-empty URL is given; any
		// other mode leaves it off.
		if((gmgMode.equals("on") || gmgMode.equals("ON"))
				&& !gmgUrl.equals("")) {
			gmgEnabled = true;
		} else {
			gmgEnabled = false;
		}
		
		zedId = getAppProperty("zedid");
		if (zedId == null) zedId = "";
		
		serviceId = getAppProperty("serviceid");
		if (serviceId == null) serviceId = "2";
		
		pgServer = getAppProperty("pg_server");
		String pg2Server  = getAppProperty("pg2_server");
		String pgPort = getAppProperty("pg2_port");
		
		String sflags = getAppProperty("sflags");
		
		sourceId = getAppProperty("sourceid");
		if (sourceId == null) sourceId = "";
		
		sourceCountry = getAppProperty("sourcecountry");
		if (sourceCountry == null) sourceCountry = "";
		
		rapsCode = getAppProperty("rapscode");
		if (rapsCode == null) rapsCode = "";
		
		optExtendedData = getAppProperty("optextendeddata");
		if (optExtendedData == null) optExtendedData = "";
		
		mgInfoUrl = getAppProperty("mginfourl");
		if (mgInfoUrl == null) mgInfoUrl = "WWW.GAMES.EXAMPLE";
		
		String zggwOp = getAppProperty("zggwoperation");
		if (zggwOp == null) zggwOp = "5";
		
		// Only the first two flag characters are read, and only when the string has at least
		// three; otherwise pg and more-games keep their defaults of false.
		if (sflags != null && sflags.length() >= 3) {
			pgEnabled = sflags.charAt(0) == '1';
			moreGamesEnabled = sflags.charAt(1) == '1';
		}
		
		if(pgServer == null) {
			pgEnabled = false;
			onlineEnabled = false;
		}
		
		// This runs after the server check, so an enabled GMG turns online mode back on even when
		// pg_server is missing.
		if(gmgEnabled) {
			onlineEnabled = true;
			moreGamesEnabled = true;
		}
		
		buildUrl(0);
		if(gmgEnabled) {
			gameUrl = gmgUrl;
			mgInfoUrl = gmgUrl;
		} else {
	        String baseUrl = buildUrl(1);
	        StringBuffer buffer = new StringBuffer();
	        
	        // The query is eight '&'-separated fields in fixed order: operation, the constant 169,
	        // encoded id, raps code, source id, source country, service id and extended data;
	        // empty values still leave their separator.
	        buffer.append(zggwOp);
	        buffer.append('&');

	        buffer.append(169);
	        buffer.append('&');

	        if(zedId != null && !zedId.equals("")) {
		        // The first three characters of the id stay readable, and the rest is read as hex,
		        // XTEA-encrypted and re-encoded as hex. For example, eight hex digits give 4
		        // bytes, which pad to one 8-byte block and become 16 uppercase hex digits.
		        buffer.append(zedId.substring(0, 3));
		        buffer.append(toHex(encryptBlocks(hexToBytes(zedId.substring(3))), false));
	        }
	        buffer.append('&');
	        
	        if(rapsCode != null) buffer.append(rapsCode);
	        
	        buffer.append('&');
	    	if(sourceId != null) buffer.append(sourceId);
	    	
	    	buffer.append('&');
	    	if(sourceCountry != null) buffer.append(sourceCountry);
	    	
	    	buffer.append('&');
	    	buffer.append(serviceId);
	    	
	    	buffer.append('&');
	    	if(optExtendedData != null) buffer.append(optExtendedData);
	    	
	        
	        String url = baseUrl + "?" + buffer.toString();
	        System.out.println(url);
	        gameUrl = url;
		}
        
		// remove tiles baseado nas sflags
        filterMenuItems();
		
		// A language is only inferred when none was loaded, and is saved at once, so later
		// launches keep it.
		if (languageIndex == -1) {
			int countryLanguage = -1;
			if (zedId != null && !zedId.equals("")) {
				// language chosen from the country calling code
				switch(Integer.parseInt(zedId.substring(0, 3))) {	
				
				case 1:
				case 27:
				case 44:
				case 353:
					countryLanguage = 0;
					break;
					
				// For example, an id starting with "033" parses to 33, giving index 1, which is
				// FRANÇAIS in languageNames; unmatched prefixes leave the index at -1.
				case 33:
					countryLanguage = 1;
					break;
					
				case 49:
					countryLanguage = 2;
					break;	
					
				case 39:
					countryLanguage = 3;
					break;	
					
				case 34:
					countryLanguage = 4;		
				}
			}

			if (countryLanguage != -1) {
				languageIndex = countryLanguage;
				saveData();
			}
		}
		
		if(canvas == null) {
			canvas = new RaceCanvas();
			display.setCurrent(canvas);
		}
		
        // gameLoop blocks this thread for the whole game; shutdown only happens once it returns.
        canvas.gameLoop();
        
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException mcse) {
			mcse.printStackTrace();
		}
		
		// Clearing instance lets a later startApp on the same class run the full setup again.
		instance = null;
	}

	public static void saveData() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			// Record layout: three length-prefixed strings, the timestamp as a long, then
			// languageIndex, five scores and unlockedLevels as ints; loadData must read fields in
			// exactly this order.
			dos.write(toBytesWithLength(zedId));
			dos.write(toBytesWithLength(extraData1));
			dos.write(toBytesWithLength(extraData2));
			
			dos.writeLong(timestamp);
			dos.writeInt(languageIndex);
			
			for (int i = 0; i < 5; i++) {
			    dos.writeInt(scores[i]);
			}
			dos.writeInt(unlockedLevels);
			
			writeRecord("ud", baos);
			
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void loadData() {
		scores = new int[5];
		DataInputStream dis;
		try {
	      // If the store is missing, openRecord returns null; readString swallows the resulting
	      // errors, but readLong then throws and the catch below builds defaults.
	      dis = openRecord("ud");
	      
	      zedId = readString(dis);
	      extraData1 = readString(dis);
	      extraData2 = readString(dis);
	      
	      timestamp = dis.readLong();
	      languageIndex = dis.readInt();
	      
		  for (int i=0; i < 5; i++) {
			 scores[i] = dis.readInt();
		  }
	      unlockedLevels = dis.readInt();
	    } catch (Exception e) {
	      // if exception happens, create default scores
	      zedId = "";
	      extraData1 = "";
	      extraData2 = "";
	      timestamp = System.currentTimeMillis();
	      languageIndex = -1;
	      for (int i = 0; i < 5; i++) {
	    	  scores[i] = defaultScores[i];
	      }
	      unlockedLevels = 0;
	      
	      // Defaults are written back immediately, so the next launch finds a record.
	      saveData();
	    }
	}
	
	private static byte[] hexToBytes(String hex) {
	    // Each byte comes from two hex digits; with an odd length the last digit is ignored. For
	    // example, "0aFF" gives {10, -1}.
	    byte[] bytes = new byte[hex.length() / 2];
	    for (int i = 0; i < bytes.length; i++) {
	        bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
	    }
	    return bytes;
	}
	
	private static void filterMenuItems() {
		int screenIndex = 0;
		// The new array is one entry shorter when more-games is off, matching the single skip of
		// item 14 below, so the screen list is expected to hold exactly one 14.
		short[] buf = new short[RaceCanvas.screenItems[screenIndex].length
		              -		(moreGamesEnabled ? 0 : 1)];
		int index =0;
		for(int i=0; i < RaceCanvas.screenItems[screenIndex].length; i++) {			
			// With pg off, item 13 is replaced by 26 in place before copying, so the change lands
			// in both arrays.
			if(!pgEnabled && RaceCanvas.screenItems[screenIndex][i] == 13)
				RaceCanvas.screenItems[screenIndex][i] = 26;
			
			if(!moreGamesEnabled && RaceCanvas.screenItems[screenIndex][i] == 14) continue;
			buf[index++] = RaceCanvas.screenItems[screenIndex][i];
		}
		RaceCanvas.screenItems[screenIndex] = buf;
	}
	
	private static String buildUrl(int type) {
		StringBuffer url = new StringBuffer("http://");
		url.append(pgServer);
		url.append("/pg/");
		
		switch(type) {
			case 0:
				url.append("miv3");
				break;
			case 1:
				url.append("dg");
				break;
		}
		
		return url.toString();
	}
	
	public static void writeRecord(String name, ByteArrayOutputStream baos) {
		RecordStore r = null;
		try {
			byte[] data = baos.toByteArray();
			r = RecordStore.openRecordStore(name, true);
	
			// clear before writing
			RecordEnumeration listRecStore = r.enumerateRecords(null, null, false);
			while (listRecStore.hasNextElement()) {
				r.deleteRecord(listRecStore.nextRecordId());
			}
			byte[] encryptedData = encryptBlocks(data);
			r.addRecord(encryptedData, 0, encryptedData.length);
			r.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
			// The store is closed on failure as well, and any error while closing is ignored.
			try { if(r != null) r.closeRecordStore(); } catch(Exception ce) {}
		}
		try {
			baos.close();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public static DataInputStream openRecord(String name) {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(name, false);
			RecordEnumeration listRecStore = r.enumerateRecords(null, null, false);
			// Only the first enumerated record is read; it is decrypted into memory, so the store
			// can be closed before the stream is returned.
			ByteArrayInputStream bais = new ByteArrayInputStream(decryptBlocks(listRecStore.nextRecord()));
			DataInputStream dis = new DataInputStream(bais);
			r.closeRecordStore();
			return dis;
		} catch(Exception e) {
			try { if(r != null) r.closeRecordStore(); } catch(Exception ce) {}
			return null;
		}
	}
	
	private static String readString(DataInputStream dis) {
		try {
			// The length is a single signed byte, so a zero or negative value yields an empty
			// string instead of a negative array size.
			byte len = dis.readByte();
			if(len <= 0) return ""; // erro, evita attempt to create string with negative length.
			
			byte[] data = new byte[len];
			for(byte i=0; i<len; i++) {
				data[i] = dis.readByte();
			}
			// Any read failure, including a null stream, returns an empty string rather than
			// propagating.
			return new String(data);
		} catch(Exception e) {
			return "";
		}
	}
	
	private static byte[] toBytesWithLength(String str) {
		if (str == null) str = "";
		byte[] bytes;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = str.getBytes();
		}        
		// A one-byte length prefix is followed by the UTF-8 bytes; for example, "abc" becomes {3,
		// 'a', 'b', 'c'}. A length over 127 turns negative when read back and readString returns
		// "".
		byte[] out = new byte[bytes.length + 1];        
		out[0] = (byte)bytes.length;
		for (int i = 0; i < bytes.length; i++) out[i+1] = bytes[i];
		return out;
	}

    private static byte[] encryptBlocks(byte[] data){

		// Length is rounded up to whole 8-byte blocks with zero padding; for example, 45 bytes
		// give c1 = 6 blocks, 48 bytes. The padding stays after decryption and is ignored because
		// readers stop after their last field.
		int c1 = data.length/8, c2 = data.length%8;
		if(c2>0) c1++;
		byte[] data2 = new byte[c1<<3];
		byte[] data3 = new byte[data2.length];
		
		System.arraycopy(data,0,data2,0,data.length);
		
		for(int i=0 ; i < c1 ; i++)
		 System.arraycopy(xteaBlock(data2,i<<3,false),0,data3,i<<3,8);

		return data3;
	}

	private static byte[] xteaBlock(byte[] data,int start,boolean decrypt){

		int m1=0,m2=0,i1=0,delta=(int)0x9e3779b9;
		
		// Packs each 4-byte half little-endian; the top byte needs no mask because shifting by 24
		// drops its sign-extension bits.
		m1 |= data[start++] & 0xff; m1|= (data[start++] & 0xff)<<8; m1|= (data[start++] & 0xff)<<16; m1|= (data[start++]<<24);
		m2 |= data[start++] & 0xff; m2|= (data[start++] & 0xff)<<8; m2|= (data[start++] & 0xff)<<16; m2|= (data[start]<<24);

		if(!decrypt){

		 // Encryption runs 32 rounds, adding delta to the running sum between the two
		 // half-updates; the sum picks which key word each half uses.
		 for(int c = 32 ; c-- > 0;){

			m1 += (((m2 <<4)^( m2 >>5)) + m2) ^ (i1 + xteaKey[i1&3]);
			i1 += delta;
			m2 += (((m1 <<4)^( m1 >>5)) + m1) ^ (i1 + xteaKey[(i1>>11)&3]);
		}
		}
		else{

		// Decryption starts the sum at 32 times delta and undoes the rounds in reverse order, so
		// it restores exactly what encryption produced.
		i1 = delta*32;
		 for(int c = 32 ; c-- > 0;){
			m2 -= (((m1 <<4)^( m1 >>5)) + m1) ^ (i1 + xteaKey[(i1>>11)&3]);
			i1 -= delta;
			m1 -= (((m2 <<4)^( m2 >>5)) + m2) ^ (i1 + xteaKey[i1&3]);
		}
		}
		// Writes the halves back little-endian, mirroring the packing above.
		byte[] emp = new byte[8];
		emp[0]=(byte)m1;
		emp[1]=(byte)(m1>>>8);
		emp[2]=(byte)(m1>>>16);
		emp[3]=(byte)(m1>>24);
		emp[4]=(byte)m2;
		emp[5]=(byte)(m2>>>8);
		emp[6]=(byte)(m2>>>16);
		emp[7]=(byte)(m2>>24);
		
		return emp;
	}

	private static byte[] decryptBlocks(byte[] data){

		byte[] data2 = new byte[data.length];
		// Only whole 8-byte blocks are decrypted; data from encryptBlocks is always a multiple of
		// 8.
		int c1 = data.length/8;
		for(int i=0 ; i < c1 ; i++)
		 System.arraycopy(xteaBlock(data,i<<3,true),0,data2,i<<3,8);
		 
		return data2;
	}
	
	private static String toHex(byte[] codes,boolean nul) {
		StringBuffer buf = new StringBuffer(codes.length<<1);
		
		for(int i=0 ; i<codes.length ; i++){
		// Each byte is masked to 0..255 and padded to two digits, then uppercased; for example, 10
		// becomes "0A".
		int tmp = (int)codes[i]&0xff;
		if(tmp < 16) buf.append('0');
		buf.append(Integer.toHexString(tmp));
		  
		}
		return buf.toString().toUpperCase();
	}
	
	/**
	 * Maps a device key code to the key value used by the game.
	 * 
	 * @param keyCode
	 * @return
	 */
	public static char mapKey(int keyCode) {
		// Device key codes map to the game's key values; any code not listed maps to 8.
		switch(keyCode) {
		case -1:
			return 5;
		case -3:
			return 3;
		case -4:
			return 4;
		case -2:
			return 6;
		case -5:
			return 2;
		case -6:
			return 0;
		case -7:
			return 1;
		case -8:
			return 9;
		default:
			return 8;
		}
		
	}
}
