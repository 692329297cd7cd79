package com.galvedor.server.gyro;

import com.galvedor.gyro.IClientUploadAPI;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.gyro.UploadState;
import com.galvedor.prop.upload.UploadChannelProps;
import com.galvedor.prop.upload.UploadRequest;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerSettings;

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
 */
final class ClientUploadAPI implements IClientUploadAPI {

    /** Size of the chunks the client sends. */
    private static final int CHUNK_SIZE = 256 * 1024;
    /** Seconds without data before an upload fails. */
    private static final int IDLE_TIMEOUT = 60;
    /** Seconds an upload may stay paused. */
    private static final int MAX_PAUSE = 300;

    private static final SecureRandom random = new SecureRandom();

    private final ClientSessionGyro clientSession;
    private final Map<String, Reservation> reservations = new ConcurrentHashMap<>();

    ClientUploadAPI(ClientSessionGyro clientSession) {
        this.clientSession = clientSession;
    }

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
        return settings != null && settings.isFileUploadEnabled() && getChannel() != null && !clientSession.isDisposed();
    }

    @Override
    public void refuse(UploadRequest request, String reason) {
        UploadChannelProps channel = getChannel();
        if (channel != null && request.markAnswered())
            channel.sendRefused(request.getSequence(), reason);
    }

    @Override
    public IUploadReservation reserve(UploadRequest request, IFileUploadListener listener) {
        ServerSettings settings = getSettings();
        long maxFileSize = settings != null ? settings.getMaximumUploadFileSize() * 1024L * 1024L : 0;
        String refusal = !isEnabled() ? "disabled" : null;
        Reservation reservation = new Reservation(newSecret(), request, maxFileSize, refusal, listener);
        if (reservation.isAccepted())
            reservations.put(reservation.id, reservation);
        UploadChannelProps channel = getChannel();
        if (channel != null && request.markAnswered())
            channel.sendReserved(request.getSequence(), reservation);
        if (listener != null && reservation.isAccepted())
            listener.onReserved(reservation);
        return reservation;
    }

    @Override
    public boolean removeListener(IFileUploadListener listener) {
        boolean removed = false;
        for (Reservation reservation : reservations.values())
            if (reservation.listener == listener) {
                reservation.listener = null;
                removed = true;
            }
        return removed;
    }

    /**
     * Closes the open reservations, telling their listeners.
     */
    void dispose() {
        for (Reservation reservation : reservations.values())
            reservation.close();
        reservations.clear();
    }

    private static String newSecret() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static final class UploadFile implements IUploadFile {
        final int index;
        final UploadState state;
        final String compression;
        final String reason;
        final String secret;

        UploadFile(int index, UploadState state, String compression, String reason) {
            this.index = index;
            this.state = state;
            this.compression = compression;
            this.reason = reason;
            this.secret = state == UploadState.RESERVED ? newSecret() : null;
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

    private final class Reservation implements IUploadReservation {
        final String id;
        final String refusalReason;
        final String types;
        final boolean noticeEnabled;
        final long remainingBytes;
        final List<IUploadFile> files;
        volatile IFileUploadListener listener;
        volatile boolean closed;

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
                    list.add(new UploadFile(index, UploadState.REFUSED, file.compression, refusal));
                else if (file.size > maxFileSize)
                    list.add(new UploadFile(index, UploadState.REFUSED, file.compression, "size"));
                else {
                    list.add(new UploadFile(index, UploadState.RESERVED, file.compression, null));
                    total += file.size;
                }
                index++;
            }
            this.files = Collections.unmodifiableList(list);
            if (refusal == null && total == 0 && !list.isEmpty())
                refusal = "size";
            this.refusalReason = refusal != null ? refusal : list.isEmpty() ? "empty" : null;
            this.remainingBytes = total;
            this.closed = refusalReason != null;
        }

        void close() {
            if (closed)
                return;
            closed = true;
            IFileUploadListener l = listener;
            if (l != null)
                l.onReservationClosed(this);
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
            return remainingBytes;
        }

        @Override
        public int getMaxFiles() {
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
            return fileIndex >= 0 && fileIndex < files.size() ? ((UploadFile)files.get(fileIndex)).secret : null;
        }
    }
}
