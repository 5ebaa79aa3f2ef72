/*
 * Loads classpath resources relative to this class: component scripts named in a fixed list, raw
 * resource bytes, and icon bytes kept in a static cache. addAvailableScriptsToLibrary walks the
 * list, reads each script as UTF-8, takes the component name from the file name, defines the
 * component through the shared ScriptedJavaComponentFactory and manufactures it through
 * LibraryManagerBase, returning the library items in list order.
 */
package dsp.graph.components.scripted;

import dsp.graph.Component;
import dsp.lib.LibraryItem;
import dsp.lib.LibraryManagerBase;
import dsp.script.Script;
import dsp.script.java.ScriptedJavaComponentFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResLoader {

	/**
	 * Each component name is the text before the first dot, so "Test component.script" yields
	 * "Test component"; every entry needs a dot.
	 */
	final static String[] resources = {
			"Test component.script",
			"Noise.script",
			"BandPass.script",
			"Divider.script",
			"FIRFilter.script",
			"Inverter.script",
			"Mixer.script",
			"Multitap.script",
			"NullSink.script",
			"NullSource.script",
			"PowerOnMute.script",
			"SingleDelay.script",
			"SampleAndHold.script",
			"Subtractor.script",
			"VstiOutput.script"
			};
	
	/**
	 * Shared by both icon methods; entries are never removed, and the map has no synchronization.
	 */
	static HashMap<String, byte[]> iconCache = new HashMap<>();
    /**
     * Returns an stream with the icon bytes
     * @param iconName
     * @return
     * @throws Exception
     */
	public static InputStream getIconStream( String iconName ) throws Exception {
        // On a cache hit no resource is read; each call wraps the cached array in a new
        // ByteArrayInputStream, so callers read and close their own stream.
        byte[] data = iconCache.get(iconName);
        if (data == null) {
            // A missing resource gives null here; the read below then fails, and the exception
            // propagates with nothing cached.
            InputStream in = ResLoader.class.getResourceAsStream(iconName);
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(in);
                data = dis.readAllBytes();
                iconCache.put(iconName, data);
            } catch (Exception e) {
                // Rethrown unchanged; the catch only lets the finally block close the stream.
                throw e;
            } finally {
                if (dis != null) {
                    try {
                        // A failure while closing is ignored, since the bytes are already read and
                        // cached.
                        dis.close();
                    } catch (Exception nn) {
                    }
                }
            }
        }
        return new ByteArrayInputStream(data);
    }
	
	/**
	 * Returns icon bytes from the class resources
	 * @param iconName
	 * @return
	 * @throws Exception
	 */
	public static byte[] getIconBytes( String iconName ) throws Exception {
		byte[] data = iconCache.get(iconName);
		if (data == null) {
			InputStream in = ResLoader.class.getResourceAsStream(iconName);
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(in);
				data = dis.readAllBytes();
				iconCache.put(iconName, data);
			} catch (Exception e) {
				throw e;
			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception nn) {}
				}
			}
		}
		// The cached array itself is returned, so a caller that modifies it changes what later
		// calls to either icon method receive.
		return data;
	}
	
	public static String[] getResources() {
		return resources;
	}
	
	public static String loadScript( String scr ) throws IOException {
		try (DataInputStream in = new DataInputStream( ResLoader.class.getResourceAsStream( scr ) )) {
			byte[] buffer = in.readAllBytes();
			// Script files are decoded as UTF-8.
			return new String(buffer, "UTF-8");
		}
	}
	
	public static String getComponentName( String string) {
		// A name without a dot makes indexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		return string.substring(0,string.indexOf('.'));
	}
	
	public static ScriptedJavaComponentFactory getFactory() {
		return ScriptedJavaComponentFactory.getInstance();
	}
	
	public static byte[] getResourceBytes( String resource ) {
		try (DataInputStream in = new DataInputStream( ResLoader.class.getResourceAsStream( resource ) )) {
			return in.readAllBytes();
		} catch (IOException e) {
			// Only an IOException becomes null; a missing resource fails with an unchecked
			// exception instead.
			return null;
		}
			
	}
	
	
	
	public static List<LibraryItem> addAvailableScriptsToLibrary() throws ParseException, IOException, Exception {
		
		String[] scripts = ResLoader.getResources();
		
		Component[] components = new Component[scripts.length];
		
		final ScriptedJavaComponentFactory fact = ResLoader.getFactory();
		ArrayList<LibraryItem> items = new ArrayList<LibraryItem>();
		for ( int i = 0; i < scripts.length; i++ ) {
			String cname = getComponentName( scripts[i] );
			// Scripts are read and defined in list order; any failure aborts the loop and throws,
			// so items gathered so far are not returned.
			final LibraryItem li = fact.defineComponent( null, scripts[i], new Script( cname, ResLoader.loadScript(scripts[i]) ) );
			components[i] = LibraryManagerBase.getInstance().manufactureComponent(li);
			items.add(li);
			
		}
		// Holds one item per listed script, in list order.
		return items;
	}
	
	

}
