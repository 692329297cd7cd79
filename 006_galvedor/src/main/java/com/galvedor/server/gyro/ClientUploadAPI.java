/*
 * Manages file-upload reservations for one client session. reserve builds a Reservation that marks
 * each requested file as reserved or refused, keeps it in a concurrent map under a random id only
 * if it is accepted, and sends the one answer to the client through the upload channel. An HTTP
 * post is matched to a reservation by the last segment of its URI, and its parts are matched to
 * files by per-file secrets. Cancel, pause, resume and upload steps run on the client worker and
 * change file states. A reservation closes itself and leaves the map once no file is reserved or
 * paused; dispose closes every remaining reservation.
 */
package com.galvedor.server.gyro;

import com.galvedor.ILog;
import com.galvedor.comm.WSUploadPart;
import com.galvedor.gyro.IClientUploadAPI;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.gyro.UploadState;
import com.galvedor.prop.upload.UploadChannelProps;
import com.galvedor.jetty.IWSUploaderAcceptor;
import com.galvedor.prop.upload.UploadRequest;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file upload API of a client session: it answers the upload requests of the client (through the upload channel
 * of the client environment) with reservations sized by the server's upload settings. A file larger than the maximum
 * upload file size is refused; the reservation is refused when no file is accepted.
 * <p>
 * The client then posts the files of an accepted reservation to its path (the server's upload context), each file as
 * the part named by its transfer secret; the end point of the session hands the post to the reservation
 * ({@link #getUploadAcceptor}). The listener of the reservation is told each step on the client session's worker,
 * and the client gets the done or failed notice of each file, and the answers to its cancel, pause and resume
 * requests, through the channel ({@link UploadChannelProps.IHandler}).
 */
final class ClientUploadAPI implements IClientUploadAPI, UploadChannelProps.IHandler {

    /** Size of the chunks the client sends. */
    private static final int CHUNK_SIZE = 256 * 1024;
    /** Seconds without data before an upload fails. */
    private static final int IDLE_TIMEOUT = 60;
    /** Seconds an upload may stay paused. */
    private static final int MAX_PAUSE = 300;

    /**
     * One shared generator makes both the reservation ids and the per-file secrets.
     */
    private static final SecureRandom random = new SecureRandom();

    private final ClientSessionGyro clientSession;
    /**
     * Keyed by reservation id and holds accepted reservations only; reserve adds entries, and
     * Reservation.close and dispose remove them.
     */
    private final Map<String, Reservation> reservations = new ConcurrentHashMap<>();

    ClientUploadAPI(ClientSessionGyro clientSession) {
        this.clientSession = clientSession;
    }

    /**
     * Returns null when no ServerShell instance exists, which isEnabled treats as uploads being
     * disabled.
     */
    private static ServerSettings getSettings() {
        ServerShell server = ServerShell.getInstance();
        return server != null ? server.getServerSettings() : null;
    }

    private UploadChannelProps getChannel() {
        return UploadChannelProps.of(clientSession.getEnvironment());
    }

    @Override
    public boolean isEnabled() {
        ServerSettings settings = getSettings();
        // All four conditions must hold: settings exist, uploads are enabled, the environment has
        // an upload channel, and the session is not disposed.
        return settings != null && settings.isFileUploadEnabled() && getChannel() != null && !clientSession.isDisposed();
    }

    @Override
    public void refuse(UploadRequest request, String reason) {
        UploadChannelProps channel = getChannel();
        // The refusal is sent only when markAnswered returns true.
        if (channel != null && request.markAnswered())
            channel.sendRefused(request.getSequence(), reason);
    }

    @Override
    public IUploadReservation reserve(UploadRequest request, IFileUploadListener listener) {
        ServerSettings settings = getSettings();
        // The setting is scaled by 1,000,000, so a setting of 5 allows files up to 5,000,000
        // bytes; without settings the limit is 0.
        long maxFileSize = settings != null ? 1_000_000L * settings.getMaximumUploadFileSize() : 0;
        // This is decided before the Reservation is built, so a disabled API marks every file
        // REFUSED with the reason "disabled".
        String refusal = !isEnabled() ? "disabled" : null;
        Reservation reservation = new Reservation(newSecret(), request, maxFileSize, refusal, listener);
        // A refused reservation is never stored, so getUploadAcceptor, onCancel and onState cannot
        // find it.
        if (reservation.isAccepted())
            reservations.put(reservation.id, reservation);
        UploadChannelProps channel = getChannel();
        if (channel != null && request.markAnswered())
            channel.sendReserved(request.getSequence(), reservation);
        // The listener hears only about accepted reservations, because refused ones start closed
        // and never close again.
        if (listener != null && reservation.isAccepted())
            listener.onReserved(reservation);
        return reservation;
    }

    @Override
    public boolean removeListener(IFileUploadListener listener) {
        boolean removed = false;
        // Compares by identity and detaches the listener from every reservation that holds it;
        // returns true if at least one did.
        for (Reservation reservation : reservations.values())
            if (reservation.listener == listener) {
                reservation.listener = null;
                removed = true;
            }
        return removed;
    }

    @Override
    public void onReserve(UploadChannelProps uploadChannel, UploadRequest request) {
        // Requests that come through the channel have no server-side listener.
        reserve(request, null);
    }

    @Override
    public void onCancel(String uploadID, int fid, String reason) {
        // Unknown or already closed ids are ignored, because closing removes the entry.
        Reservation reservation = reservations.get(uploadID);
        if (reservation != null)
            reservation.cancel(fid, reason);
    }

    @Override
    public void onState(String uploadID, int fid, boolean paused, String reason) {
        Reservation reservation = reservations.get(uploadID);
        if (reservation != null)
            reservation.setPaused(fid, paused, reason);
    }

    /**
     * @return the open reservation that an upload request is posted to, null if none
     */
    IWSUploaderAcceptor getUploadAcceptor(HttpServletRequest req) {
        String uri = req.getRequestURI();
        // The id is the text after the last slash, matching getPath; for example, a URI ending in
        // "/abc" looks up "abc".
        int slash = uri.lastIndexOf('/');
        Reservation reservation = slash >= 0 ? reservations.get(uri.substring(slash + 1)) : null;
        // close sets the flag before removing the entry, so a lookup that overlaps the close is
        // still rejected.
        return reservation != null && !reservation.closed ? reservation : null;
    }

    /**
     * Closes the open reservations, telling their listeners.
     */
    void dispose() {
        // close removes entries while the loop runs, which ConcurrentHashMap iteration tolerates;
        // clear then drops anything left.
        for (Reservation reservation : reservations.values())
            reservation.close();
        reservations.clear();
    }

    private static String newSecret() {
        // 18 random bytes encode to exactly 24 URL-safe characters, and no padding is needed
        // because 18 is a multiple of 3.
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The mutable fields are volatile because the worker writes them while other threads may read
     * them through the getters.
     */
    private static final class UploadFile implements IUploadedFile {
        final int index;
        final UploadFileRequest request;
        volatile UploadState state;
        final String compression;
        volatile String reason;
        final String secret;
        volatile Path path;

        UploadFile(int index, UploadFileRequest request, UploadState state, String reason) {
            this.index = index;
            this.request = request;
            this.state = state;
            this.compression = request.compression;
            this.reason = reason;
            // Only reserved files get a secret, so a posted part can never match a refused file,
            // which has a null secret.
            this.secret = state == UploadState.RESERVED ? newSecret() : null;
        }

        @Override
        public Path getPath() {
            return path;
        }

        @Override
        public int getFileIndex() {
            return index;
        }

        @Override
        public UploadState getState() {
            return state;
        }

        @Override
        public String getCompression() {
            return compression;
        }

        @Override
        public String getReason() {
            return reason;
        }
    }

    private final class Reservation implements IUploadReservation, IWSUploaderAcceptor {
        final String id;
        final String refusalReason;
        final String types;
        final boolean noticeEnabled;
        final long remainingBytes;
        final List<IUploadFile> files;
        volatile IFileUploadListener listener;
        volatile boolean closed;

        /**
         * Each file is judged in order: a given refusal overrides everything, then the size limit
         * applies. With a limit of 5,000,000, files of 3,000,000 and 7,000,000 bytes become
         * RESERVED and REFUSED("size"), giving a total of 3,000,000.
         */
        Reservation(String id, UploadRequest request, long maxFileSize, String refusal, IFileUploadListener listener) {
            this.id = id;
            this.types = request.getTypes();
            this.noticeEnabled = request.isNoticeEnabled();
            this.listener = listener;
            ArrayList<IUploadFile> list = new ArrayList<>();
            long total = 0;
            int index = 0;
            for (UploadFileRequest file : request.getFiles()) {
                if (refusal != null)
                    list.add(new UploadFile(index, file, UploadState.REFUSED, refusal));
                else if (file.size > maxFileSize)
                    list.add(new UploadFile(index, file, UploadState.REFUSED, "size"));
                else {
                    list.add(new UploadFile(index, file, UploadState.RESERVED, null));
                    total += file.size;
                }
                // The index counts refused files too, so a file index is always its position in
                // files, which setPaused and getSecret rely on.
                index++;
            }
            this.files = Collections.unmodifiableList(list);
            // Refuses a non-empty request when nothing reserved has any bytes; for example, all
            // files refused for size, or two 0-byte files.
            if (refusal == null && total == 0 && !list.isEmpty())
                refusal = "size";
            // An empty file list is refused with "empty".
            this.refusalReason = refusal != null ? refusal : list.isEmpty() ? "empty" : null;
            this.remainingBytes = total;
            // A refused reservation starts closed, so close() returns at once and its listener is
            // never told.
            this.closed = refusalReason != null;
        }

        void close() {
            // Repeated calls from cancel, upload and dispose notify the listener only once.
            if (closed)
                return;
            closed = true;
            reservations.remove(id);
            IFileUploadListener l = listener;
            if (l != null)
                l.onReservationClosed(this);
        }

        /** Closes the reservation once none of its files is still to be sent. */
        private void closeIfDone() {
            // Every state other than RESERVED and PAUSED counts as finished.
            for (IUploadFile file : files)
                if (file.getState() == UploadState.RESERVED || file.getState() == UploadState.PAUSED)
                    return;
            close();
        }

        /** Runs a step of the upload on the client session's worker. */
        private void post(Runnable step) {
            clientSession.getClientWorker().post(step);
        }

        void cancel(int fid, String reason) {
            post(() -> {
                for (IUploadFile f : files) {
                    UploadFile file = (UploadFile)f;
                    // A negative fid cancels every pending file; a file that is uploading or
                    // already finished is left as it is.
                    if ((fid < 0 || fid == file.index) && (file.state == UploadState.RESERVED || file.state == UploadState.PAUSED)) {
                        file.state = UploadState.CANCELLED;
                        file.reason = reason;
                        IFileUploadListener l = listener;
                        if (l != null)
                            l.onFileCancelled(this, file, reason);
                        UploadChannelProps channel = getChannel();
                        if (channel != null)
                            channel.sendCancelled(id, file.index, reason);
                    }
                }
                closeIfDone();
            });
        }

        void setPaused(int fid, boolean paused, String reason) {
            post(() -> {
                UploadFile file = fid >= 0 && fid < files.size() ? (UploadFile)files.get(fid) : null;
                // Pausing works only from RESERVED, and resuming only from PAUSED. A repeated or
                // out-of-range request changes nothing and sends no answer.
                if (file == null || file.state != (paused ? UploadState.RESERVED : UploadState.PAUSED))
                    return;
                file.state = paused ? UploadState.PAUSED : UploadState.RESERVED;
                IFileUploadListener l = listener;
                UploadChannelProps channel = getChannel();
                if (paused) {
                    if (l != null)
                        l.onFilePaused(this, file, reason);
                    if (channel != null)
                        channel.sendPaused(id, fid, reason);
                } else {
                    if (l != null)
                        l.onFileResumed(this, file);
                    if (channel != null)
                        channel.sendResumed(id, fid);
                }
            });
        }

        @Override
        public boolean isAccepted(HttpServletRequest req) {
            // Accepts a post only when its URI resolves to this reservation while it is open.
            return getUploadAcceptor(req) == this;
        }

        @Override
        public IWSUploaderAcceptor getAlternateAcceptor(HttpServletRequest req) {
            return null;
        }

        @Override
        public File getUploadDirectory(File stagingDirectory, ArrayList<WSUploadPart> parts) {
            // Each reservation stages its files in a subdirectory named by its id.
            return new File(stagingDirectory, id);
        }

        /**
         * Takes the posted files: each part named by the secret of a reserved file completes that file, or fails it
         * when it is larger than the size requested. The files stay where they are stored.
         */
        @Override
        public boolean onUploaded(ArrayList<WSUploadPart> parts) {
            post(() -> {
                for (WSUploadPart part : parts) {
                    UploadFile file = null;
                    for (IUploadFile f : files)
                        if (part.partName.equals(((UploadFile)f).secret))
                            file = (UploadFile)f;
                    // A part with an unknown name, or one whose file is paused, cancelled or
                    // already done (for example, the same secret posted twice), is deleted.
                    if (file == null || file.state != UploadState.RESERVED) {
                        ILog.WARNING(ClientUploadAPI.class, "Uploaded file \"" + part.fileName + "\" is not a reserved file of upload " + id + ": deleted");
                        part.getFile().delete();
                        continue;
                    }
                    // The listener sees UPLOADING through onFileStarted before the outcome below
                    // is set in the same step.
                    file.state = UploadState.UPLOADING;
                    IFileUploadListener l = listener;
                    if (l != null)
                        l.onFileStarted(this, file);
                    UploadChannelProps channel = getChannel();
                    // A negative requested size skips the check. With 1,000 bytes requested, a
                    // 1,200-byte part fails with "size", while an 800-byte part completes.
                    if (file.request.size >= 0 && part.size > file.request.size) {
                        part.getFile().delete();
                        file.state = UploadState.FAILED;
                        file.reason = "size";
                        if (l != null)
                            l.onFileFailed(this, file, file.reason);
                        // The client gets per-file notices only if it asked for them in its
                        // request.
                        if (channel != null && noticeEnabled)
                            channel.sendFileFailed(id, file.index, file.reason);
                    } else {
                        // The completed file is referenced where it was stored in the staging
                        // directory; it is not moved.
                        file.path = part.getFile().toPath();
                        file.state = UploadState.COMPLETED;
                        if (l != null)
                            l.onFileCompleted(this, file);
                        if (channel != null && noticeEnabled)
                            channel.sendFileDone(id, file.index, file.request.type, part.size);
                    }
                }
                closeIfDone();
            });
            // Returns before the posted step has run, so no outcome is known yet.
            return false;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public boolean isAccepted() {
            return refusalReason == null;
        }

        @Override
        public String getRefusalReason() {
            return refusalReason;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public String getPath() {
            return "/|izupload/" + id;
        }

        @Override
        public int getChunkSize() {
            return CHUNK_SIZE;
        }

        @Override
        public long getRemainingBytes() {
            // This is fixed at construction as the sum of reserved sizes and does not shrink as
            // files arrive.
            return remainingBytes;
        }

        @Override
        public int getMaxFiles() {
            // Counts the files that are RESERVED right now, so the count drops as files are
            // paused, cancelled or received.
            int count = 0;
            for (IUploadFile file : files)
                if (file.getState() == UploadState.RESERVED)
                    count++;
            return count;
        }

        @Override
        public String getPermittedTypes() {
            return types;
        }

        @Override
        public int getIdleTimeout() {
            return IDLE_TIMEOUT;
        }

        @Override
        public int getMaxPause() {
            return MAX_PAUSE;
        }

        @Override
        public boolean isNoticeEnabled() {
            return noticeEnabled;
        }

        @Override
        public List<IUploadFile> getFiles() {
            return files;
        }

        @Override
        public String getSecret(int fileIndex) {
            // Returns null for an index out of range and for a refused file.
            return fileIndex >= 0 && fileIndex < files.size() ? ((UploadFile)files.get(fileIndex)).secret : null;
        }
    }
}
