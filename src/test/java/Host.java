import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: sets up MicroEmulator's default device headless, as org.microemu.app.Headless does. */
public class Host {
	static boolean ready;

	public static synchronized void device() throws Exception {
		if (ready)
			return;
		System.setProperty("java.awt.headless", "true");
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common emulator = (Common) f.get(new Headless());
		List args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		emulator.initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		ready = true;
	}
}
