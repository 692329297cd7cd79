/*
 * Keeps one domain's Let's Encrypt certificate renewed by running a daemon Timer from the
 * certificate's expiration date and repeating the ACME flow on each tick. processSettingsChanges
 * reads the domain properties, detects changes and reschedules. Each timer tick calls
 * startRenewal, which hands the work to a virtual thread, and the renewing flag keeps renewals
 * from overlapping. renewCertificate probes the domain over plain HTTP, runs the challenge and
 * handles a changed Terms of Service URI. It then stores a new identity and reschedules from the
 * new expiration date. Disposal of the server or of the domain properties calls stop, after which
 * settings changes are ignored and no timer remains.
 */
package com.galvedor.server.acme;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.PropException;
import com.galvedor.server.IServer;
import com.galvedor.server.IServerDisposeListener;
import com.galvedor.server.ServerShell;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles the renewal of the automatic generation of a Let's Encrypt certificate.<br>
 * See RFC8555 - Automatic Certificate Management Environment (ACME).<br>
 */
public class LetsEncryptRenewal
{
  // renewal timer period in milliseconds
  public static long RENEW_PERIOD = 30L * 60 * 1000;

  private final ServerShell server;
  private final LetsEncryptDomain domainProps;
  private Timer renewTimer;
  /**
   * Volatile because the renewal thread and its log messages read it without holding the monitor
   * under which processSettingsChanges writes it.
   */
  private volatile String domain;
  private String settingsSummary;
  private String termsOfServiceUri;
  private int expirationDayCount;
  private Date expirationDate;
  /**
   * Set by stop and never cleared, after which processSettingsChanges returns false without doing
   * anything.
   */
  private boolean disposed;
  /**
   * True while a renewal thread runs, so timer ticks that arrive in the meantime start nothing.
   */
  private final AtomicBoolean renewing = new AtomicBoolean();

  private final IServerDisposeListener disposeListener = new IServerDisposeListener()
  {
    @Override
    public void onDisposed(final ServerShell iServerShell)
    {
      // no code
    }

    @Override
    public void onDispose(final ServerShell iServerShell)
    {
      stop();
    }
  };

  LetsEncryptRenewal(ServerShell server, LetsEncryptDomain domainProps)
  {
    this.server = server;
    this.domainProps = domainProps;
    server.addDisposeListener(disposeListener);
    // Only an event that finds the domain properties disposed acts here, and it stops renewal the
    // same way server disposal does.
    domainProps.addPropListener((event) ->
    {
      if (domainProps.isDisposed())
        stop();
    });

    // The first call always counts as a change because domain starts null, so it always schedules
    // a renewal.
    processSettingsChanges();
  }

  private synchronized void stop()
  {
    disposed = true;
    cancelTimer();
  }

  /**
   * Applies the current domain settings and reschedules the renewal timer when needed.
   *
   * @return true if any setting changed or the renewal was rescheduled
   */
  public synchronized boolean processSettingsChanges()
  {
    if (disposed)
      return false;

    boolean changed = false;
    final String newDomain = domainProps.getDomain();
    // getDomain must not return null, since equals is called on its result.
    if (!newDomain.equals(domain))
    {
      changed = true;
      domain = newDomain;
    }

    final String description = domainProps.getDescription();
    final String newSettingsSummary = "domain " + newDomain + (description != null ? ", " + description : "");
    if (!newSettingsSummary.equals(settingsSummary))
    {
      changed = true;
      settingsSummary = newSettingsSummary;
    }

    final String newTermsOfServiceUri = domainProps.getTermsOfServiceURI();
    // A null URI from the properties leaves the last known URI in place rather than clearing it.
    if (newTermsOfServiceUri != null && !newTermsOfServiceUri.equals(termsOfServiceUri))
    {
      changed = true;
      termsOfServiceUri = newTermsOfServiceUri;
    }

    final int newExpirationDayCount = domainProps.getExpirationDayCount();
    if (newExpirationDayCount != expirationDayCount)
    {
      changed = true;
      expirationDayCount = newExpirationDayCount;
      cancelTimer();
    }

    final Date newExpirationDate = domainProps.getExpirationDate();
    // Reschedules when anything changed, when no expiration date is known, when no timer is
    // running (as after a renewal cancelled it) or when the date moved. Only an unchanged state
    // with a live timer keeps the current schedule.
    if (changed || newExpirationDate == null || renewTimer == null || !newExpirationDate.equals(expirationDate))
    {
      changed = true;
      expirationDate = newExpirationDate;
      cancelTimer();

      // With no expiration date, meaning no certificate is known yet, the renewal is due
      // immediately.
      final Date renewalDate;
      if (newExpirationDate != null)
      {
        // Example: an expirationDayCount of 30 moves renewal 30 × 86,400,000 = 2,592,000,000 ms
        // before expiration. A date already in the past makes the timer fire at once.
        renewalDate = new Date(expirationDate.getTime() - (expirationDayCount * 24L * 60 * 60 * 1000));
        ILog.INFO(getClass(), "Let's Encrypt certificate for domain \"" + newDomain + "\" is scheduled for renewal "
                + "on " + Utilities.formatDate(renewalDate).replace("  ", " at ") + " as it expires on " +
                Utilities.formatDate(expirationDate).replace("  ", " at "));
      } else
        renewalDate = new Date();

      // The task repeats every RENEW_PERIOD (30 × 60 × 1000 = 1,800,000 ms, 30 minutes) until a
      // reschedule or stop, so a renewal that fails is tried again.
      scheduleRenewal(renewalDate, RENEW_PERIOD);
    }

    return changed;
  }

  private synchronized void scheduleRenewal(final Date timerDate, final long period)
  {
    cancelTimer();
    // A daemon timer does not keep the JVM alive. A new Timer is made for each schedule because a
    // cancelled Timer accepts no further tasks.
    renewTimer = new Timer(true);
    final TimerTask timerTask = new TimerTask()
    {
      @Override
      public void run()
      {
        startRenewal();
      }
    };

    renewTimer.scheduleAtFixedRate(timerTask, timerDate, period);
  }

  private synchronized void cancelTimer()
  {
    if (renewTimer != null)
    {
      renewTimer.cancel();
      renewTimer.purge();
      // Clearing the field is what makes processSettingsChanges see no live schedule and
      // reschedule.
      renewTimer = null;
    }
  }

  private void startRenewal()
  {
    // getAndSet checks and claims the flag in one atomic step, so two ticks cannot both start a
    // thread.
    if (!renewing.getAndSet(true))
    {
      // The work runs off the Timer thread, so a slow ACME exchange does not hold up the timer.
      VirtualThreads.getVirtualThreads().startThread(() ->
      {
        try
        {
          performRenew();
        } catch (Throwable t)
        {
          ILog.SEVERE(getClass(), "Failed renewing Let's Encrypt certificate for domain \"" + domain + "\"", t);
        } finally
        {
          // The flag is released in finally so that a failed renewal does not block every later
          // tick.
          renewing.getAndSet(false);
        }
      }, "LetsEncryptRenewal-" + domain, 3);
    }
  }

  /**
   * Renews the certificate of the domain.
   */
  public boolean performRenew() throws Exception, IOException, URISyntaxException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, PropException
  {
    return renewCertificate(false);
  }

  private boolean renewCertificate(final boolean termsOfServiceAccepted) throws Exception, IOException, URISyntaxException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, PropException
  {
    // Throws rather than waits; the next timer tick tries again.
    if (!server.getState().equals(IServer.State.STARTED))
      throw new IOException("Server is not yet started");

    // ensure that HTTP accessible before registering the domain with Let's Encrypt...
    Proxy proxy = null;
    final String testHTTP_URI = "http://" + domain + "/";
    try
    {
      final URL URL = new URI(testHTTP_URI).toURL();
      proxy = server.getProxy(URL);
      // An unreachable host or an error response surfaces as an exception here and is rethrown,
      // naming the proxy when one was used.
      final URLConnection con = URL.openConnection(proxy);
      final InputStream is = con.getInputStream();
      if (is != null)
        is.close();
    } catch (final MalformedURLException | URISyntaxException ex)
    {
      throw new IOException("The URL " + testHTTP_URI + " is not accessible", ex);
    } catch (final Exception ex)
    {
      throw new IOException(proxy != null ? "The URL " + testHTTP_URI + " is not accessible through proxy " + proxy : "The URL " + testHTTP_URI + " is not accessible", ex);
    }

    // tos carries the known Terms of Service URI into createCertificateChallenge and comes back
    // holding the URI the server reports. x509FullChain is a one-slot output array.
    final StringBuilder tos = new StringBuilder();
    if (termsOfServiceUri != null)
      tos.append(termsOfServiceUri);
    final java.security.cert.X509Certificate[] x509FullChain = new X509Certificate[1];
    final String keyStorePassword = domainProps.getKeyStorePassword();
    final File sslKeyStoreFile = LetsEncrypt.createCertificateChallenge(server.getRootDirectory(), domain, domainProps.getChallengeType(),
            tos, null, keyStorePassword, x509FullChain, domainProps.getDomainKeyPair());

    boolean dirty = false;
    boolean retryAfterToS = false;

    final String retrievedTermsOfServiceUri = tos.toString();
    // A differing URI means a new agreement. Without prior acceptance or auto-accept, the URI is
    // only recorded and warned about, and no retry follows.
    if (!retrievedTermsOfServiceUri.equals(termsOfServiceUri))
    {
      if (!termsOfServiceAccepted && !domainProps.isAutoAcceptTermsOfServiceEnabled())
      {
        dirty = domainProps.setNeedToAcceptTermsOfServiceURI(retrievedTermsOfServiceUri);
        warnTermsOfService(retrievedTermsOfServiceUri);
      } else
      {
        // Auto-accepted: retry once with the accepted Terms of Service
        if (!termsOfServiceAccepted)
        {
          logTermsAutoAccepted(retrievedTermsOfServiceUri);
          retryAfterToS = true;
        }

        // The field is updated before the retry so that the second call sends the accepted URI.
        termsOfServiceUri = retrievedTermsOfServiceUri;
        dirty = domainProps.acceptTermsOfService(retrievedTermsOfServiceUri);
      }
    }

    // New certificate: update the identity and reschedule from its expiration date
    if (sslKeyStoreFile != null)
    {
      if (domainProps.updateIdentity(sslKeyStoreFile, keyStorePassword))
        dirty = true;

      // Cancelling first leaves renewTimer null, so processSettingsChanges always reschedules from
      // the new expiration date.
      cancelTimer();
      if (processSettingsChanges())
        dirty = true;
    }

    // The configuration is saved once, covering every property update above.
    if (dirty)
      server.saveServerConfig();

    // The retry passes true, so it never sets retryAfterToS, and the recursion stops after one
    // repeat.
    return retryAfterToS && renewCertificate(true);
  }

  private void warnTermsOfService(final String retrievedTermsOfServiceUri)
  {
    ILog.WARNING(getClass(), "Let's Encrypt requires a new Terms of Service agreement to be accepted for domain \"" + domain + "\". "
            + "Open ServerAdmin and accept the agreement, URI = " + retrievedTermsOfServiceUri);

  }

  private void logTermsAutoAccepted(final String retrievedTermsOfServiceUri)
  {
    ILog.INFO(getClass(), "Let's Encrypt new Terms of Service agreement auto-accepted for domain \"" + domain + "\", URI = " + retrievedTermsOfServiceUri);
  }
}
