/*
 * Picks the info provider that KString rendering falls back on: the installed holder's provider
 * when it gives one, else a fixed provider that forwards to the calling thread's application
 * session. The holder field is volatile, so a holder set on one thread is seen by rendering
 * threads.
 */
package com.galvedor.text;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.GProp;

import java.util.Locale;

/** Holds the info provider holder used when a KString is rendered without a provider. */
public final class DefaultInfoHolder {
	static final IKStringInfoProvider SESSION_PROVIDER = new SessionProvider();
	private static volatile IKStringInfoProviderHolder holder;

	private DefaultInfoHolder() {}

	public static void setKStringInfoProviderHolder(IKStringInfoProviderHolder providerHolder) {
		holder = providerHolder;
	}

	static IKStringInfoProvider getKStringInfoProvider() {
		IKStringInfoProviderHolder h = holder;
		IKStringInfoProvider provider = h != null ? h.getKStringInfoProvider() : null;
		return provider != null ? provider : SESSION_PROVIDER;
	}

	private static final class SessionProvider implements IKStringInfoProvider {
		private IKStringInfoProvider session() {
			IAppSessionGyro gyro = IAppSessionGyro.getSessionInstance();
			IKStringInfoProvider provider = gyro != null ? gyro.getAppKStringInfoProvider() : null;
			// A session that hands back this very provider yields null, so forwarding cannot
			// recurse into itself without end.
			return provider != this ? provider : null;
		}

		@Override
		public boolean shouldResolve() {
			IKStringInfoProvider provider = session();
			return provider != null && provider.shouldResolve();
		}

		@Override
		public GProp<?> getResolveReferenceProperty() {
			IKStringInfoProvider provider = session();
			return provider != null ? provider.getResolveReferenceProperty() : null;
		}

		@Override
		public String getTargetLanguageCode() {
			IKStringInfoProvider provider = session();
			// With no session provider, texts are picked in the language of the default display
			// locale.
			return provider != null ? provider.getTargetLanguageCode() : Locale.getDefault(Locale.Category.DISPLAY).getLanguage();
		}
	}
}
