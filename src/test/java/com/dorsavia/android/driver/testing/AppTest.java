package com.dorsavia.android.driver.testing;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dorsavia.android.driver.core.WebnetApplication;

/**
 * Base of the app's Robolectric tests. Every test gets a new Application, while the app's
 * singletons keep their first instance in static fields; after each test this closes the app's
 * push connection, lets its background tasks end (either would make a singleton again from the
 * old Application) and forgets them, so the next test starts as a freshly started process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void forgetSingletons() throws Exception {
		PushChannel.close(WebnetApplication.getInstance());
		Background.settle();
		ClassLoader loader = WebnetApplication.class.getClassLoader();
		// the app's package directory among the main classes (the test classes have one too, found first)
		File packageDir = new File(WebnetApplication.class.getResource("WebnetApplication.class").toURI()).getParentFile().getParentFile();
		forget(packageDir, "com.dorsavia.android.driver", loader);
	}

	/** Clears every static, non-final field named "instance" of the app's classes. */
	private static void forget(File dir, String pkg, ClassLoader loader) throws Exception {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (f.isDirectory()) {
				forget(f, pkg + "." + name, loader);
			} else if (name.endsWith(".class") && !name.contains("$")) {
				for (Field field : Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, loader).getDeclaredFields()) {
					int m = field.getModifiers();
					if ("instance".equals(field.getName()) && Modifier.isStatic(m) && !Modifier.isFinal(m)) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		}
	}
}
