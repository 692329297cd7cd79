/*
 * Starts Chrome through Selenium with a fixed set of switches plus any extra ones from a system
 * property. It opens one app page on a server, prints that page's source, waits thirty seconds and
 * then closes the browser. The driver is set up by WebDriverManager only when no driver path is
 * already set. All steps run in order inside main, and an exception thrown before quit ends the
 * run with the browser left open.
 */
package com.galvedor.selenium;

import com.galvedor.Utilities;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

public class Test {

	/**
	 * These switches are passed on every run, and the window is pinned to 1600 by 1024 at the
	 * top-left corner. The last --disable-features entry repeats all the single ones and adds
	 * DialMediaRouteProvider in one switch.
	 */
	private static final List<String> CHROME_ARGS = List.of(
			"--disable-client-side-phishing-detection",
			"--disable-component-extensions-with-background-pages",
			"--disable-default-apps",
			"--disable-extensions",
			"--disable-features=InterestFeedContentSuggestions",
			"--disable-features=Translate",
			"--hide-scrollbars",
			"--mute-audio",
			"--no-default-browser-check",
			"--no-first-run",
			"--ash-no-nudges",
			"--disable-search-engine-choice-screen",
			"--disable-background-timer-throttling",
			"--disable-backgrounding-occluded-windows",
			"--disable-features=CalculateNativeWinOcclusion",
			"--disable-hang-monitor",
			"--disable-renderer-backgrounding",
			"--aggressive-cache-discard",
			"--disable-back-forward-cache",
			"--disable-features=AcceptCHFrame",
			"--disable-features=AvoidUnnecessaryBeforeUnloadCheckSync",
			"--disable-features=BackForwardCache",
			"--disable-features=LazyFrameLoading",
			"--disable-features=ScriptStreaming",
			"--no-process-per-site",
			"--enable-precise-memory-info",
			"--use-fake-device-for-media-stream",
			"--deny-permission-prompts",
			"--disable-external-intent-requests",
			"--disable-features=GlobalMediaControls",
			"--disable-notifications",
			"--disable-popup-blocking",
			"--disable-prompt-on-repost",
			"--noerrdialogs",
			"--enable-automation",
			"--test-type",
			"--enable-logging=stderr",
			"--log-level=0",
			"--disable-features=MediaRouter",
			"--password-store=basic",
			"--use-mock-keychain",
			"--disable-background-networking",
			"--disable-breakpad",
			"--disable-component-update",
			"--disable-domain-reliability",
			"--disable-features=AutofillServerCommunication",
			"--disable-features=CertificateTransparencyComponentUpdater",
			"--disable-sync",
			"--enable-crash-reporter-for-testing",
			"--metrics-recording-only",
			"--disable-features=OptimizationHints",
			"--disable-features=InterestFeedContentSuggestions,Translate,CalculateNativeWinOcclusion,AcceptCHFrame,AvoidUnnecessaryBeforeUnloadCheckSync,BackForwardCache,LazyFrameLoading,ScriptStreaming,GlobalMediaControls,MediaRouter,AutofillServerCommunication,CertificateTransparencyComponentUpdater,OptimizationHints,DialMediaRouteProvider",
			"--no-pings",
			"--block-new-web-contents",
			"--force-color-profile=srgb",
			"--new-window",
			"--window-position=0,0",
			"--window-size=1600,1024",
			"--disable-dev-shm-usage");

	public static void main(String[] args) {

		// A driver named by the setting "webdriver.chrome.driver" (e.g. Debian's chromium-driver) is used as it is
		if (System.getProperty("webdriver.chrome.driver") == null) {
			System.out.println("WebDriverManager.chromedriver().setup()");
			// This finds and downloads a chromedriver that matches the installed browser and puts
			// its path in the webdriver.chrome.driver property.
			WebDriverManager.chromedriver().setup();
		}

		// Options are added in this order: the fixed list, the property extras, then the seed.
		// Extras are split on single spaces, so "--a  --b" gives three pieces, and the empty
		// middle one is skipped. The seed is drawn from 10 up to Integer.MAX_VALUE minus one.
		var options = new ChromeOptions();
		options.addArguments(CHROME_ARGS);
		// More arguments from the setting "iizi.selenium.args", e.g. --no-sandbox where the browser runs as root
		for (String arg : System.getProperty("iizi.selenium.args", "").split(" "))
			if (!arg.isEmpty())
				options.addArguments(arg);
		// Random seed for the JavaScript engine of the browser
		options.addArguments("--js-flags=--random-seed=" + Utilities.getSecureRandom().nextInt(10, Integer.MAX_VALUE));

		System.out.println("new ChromeDriver(options)");
		// This starts the browser with every collected option and returns once it can take
		// commands.
		WebDriver driver = new ChromeDriver(options);

		// The server: the setting "iizi.selenium.server" points it at another one, e.g. http://127.0.0.1:8080
		String url = System.getProperty("iizi.selenium.server", "https://demo-server.example")
				+ "/iiziApp.html?0:0&app=com.example.demo&user=Test%20User&pw=PASSWORD_PLACEHOLDER";
		System.out.println("driver.get(\"" + url + "\")");
		// The query fixes the app and the login values, and the user name's space is encoded as
		// %20.
		driver.get(url);

		// This prints the page as rendered once get has returned after the page load.
		System.out.println("\nPage source:\n---\n" + driver.getPageSource() + "\n---");

		final var waitTime = 30_000L;
		// The wait of 30000 milliseconds is shown as 30 through integer division.
		System.out.println("\nWaiting " + (waitTime / 1000) + " seconds...");
		try {
			Thread.sleep(waitTime);
		}
		catch (InterruptedException e) {}

		System.out.println("\ndriver.quit()");
		// This closes the browser and its driver process.
		driver.quit();

		System.out.println("Success!");
	}

}
