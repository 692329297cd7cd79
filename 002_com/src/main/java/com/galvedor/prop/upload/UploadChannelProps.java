package com.galvedor.prop.upload;

import com.galvedor.ILog;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.gyro.UploadState;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the upload reservation protocol over remote events: the page triggers RESERVE, CANCEL
 * and STATE, and the server answers with RESERVED and per-file notices. The installed handler is
 * never copied by clone and is dropped on dispose.
 */
public class UploadChannelProps extends PropCnr {

    public static final String  ATOM_NAME = "UploadChannel";

    public static final Atom ATOM = Atom.get(ATOM_NAME);

    // ─── Local triggers (client -> server) ──────────────────────────────────

    public static final int REMOTE_RESERVE = 1;

    /**
     * Trigger and answer ids share one number space (1 reserve, 2 reserved, 3 cancel, 7 state), so
     * a new id must not reuse any value in either group.
     */
    public static final int REMOTE_CANCEL  = 3;

    // ─── Remote answers / events (server -> client) ─────────────────────────

    public static final int REMOTE_RESERVED = 2;

    public static final int REMOTE_FILE_DONE = 4;

    public static final int REMOTE_FILE_FAILED = 5;

    public static final int REMOTE_CANCELLED = 6;

    public static final int REMOTE_PAUSED = 8;

    public static final int REMOTE_RESUMED    = 9;

    /** Pause/resume trigger (client -> server). */
    public static final int REMOTE_STATE      = 7;

    // ─── Client-side parameters ─────────────────────────────────────────────

    /** Int, sequence number of the request, echoed by the answer. */
    public static final String   P_SEQ     = "seq";

    /** Int, number of files. */
    public static final String   P_COUNT   = "n";

    /** Bool, the server should send download-time notices. */
    public static final String   P_NOTICES = "notices";

    /** File descriptor prefix (f0, f1, ...). */
    public static final String   P_FILE    = "f";

    public static final String   P_NAME      = "name";

    public static final String   P_TYPE      = "type";

    public static final String   P_SIZE      = "size";

    public static final String   P_MOD       = "mod";

    public static final String   P_COMP      = "comp";

    public static final String   P_GROUP     = "group";

    // ─── RESERVED answer parameters ─────────────────────────────────────────

    public static final String   P_OK      = "ok";

    public static final String   P_REASON  = "reason";

    public static final String   P_RID     = "rid";

    public static final String   P_FID     = "fid";

    /** String, upload path of the reservation. */
    public static final String   P_PATH    = "path";

    public static final String   P_CHUNK     = "chunk";

    public static final String   P_MAX_BYTES = "maxBytes";

    public static final String   P_MAX_FILES = "maxFiles";

    /** Upload filter: permitted types. */
    public static final String   P_TYPES   = "types";

    public static final String   P_IDLE     = "idle";

    public static final String   P_MAX_PAUSE = "maxPause";

    /** Per-file transfer secret of the reservation. */
    public static final String   P_SECRET = "secret";

    /** Type reported with a FILE_DONE notice. */
    public static final String   P_VTYPE  = "vtype";

    // ─── REMOTE_STATE parameters ─────────────────────────────────────────────

    public static final String   P_STATE   = "state";

    /** State value: upload paused by the page (String equality test). */
    public static final String   STATE_PAUSED  = "paused";

    /** State value: upload resumed by the page. */
    public static final String   STATE_RESUMED = "resumed";

    // ─── Refusal / cancellation reasons ──────────────────────────────────────

    /** Refusal: uploads disabled (no handler installed). */
    public static final String   REASON_DISABLED = "disabled";

    /** Refusal: protocol error. {@code (String)} */
    public static final String   REASON_PROTOCOL = "protocol";

    /** Refusal: error. {@code (String)} */
    public static final String   REASON_ERROR = "error";

    /** Refusal: reservation denied. {@code (String)} */
    public static final String   REASON_DENIED = "denied";

    /**
     * A longer types filter makes decodeRequest throw, which handleReserve turns into a
     * REASON_PROTOCOL refusal. The length is checked before UploadRequest trims the value.
     */
    public static final int MAX_TYPES_LENGTH = 1024;

    public interface IHandler{
        void onReserve(UploadChannelProps uploadChannel, UploadRequest request);
        void onCancel(String uploadID, int fid, String reason);
        void onState(String uploadID, int fid, boolean paused, String reason);
    }

    /**
     * Volatile because it is set and cleared from other threads than the dispatching one. Each
     * dispatch reads it once into a local, so the null check and the call use the same handler.
     */
    private volatile IHandler handler;

    public UploadChannelProps(){}

    public UploadChannelProps(Atom atom) {
        super(atom);
    }

    @Override
    public UploadChannelProps clone() {
        try {
            UploadChannelProps copy = (UploadChannelProps) super.clone();
            // The copy starts without a dispatcher, so it refuses reservations with
            // REASON_DISABLED until one is installed, instead of routing to the original's
            // handler.
            copy.handler = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Shouldn't be", e);
        }
    }

    @Override
    protected boolean shouldSerializeToXML(int serializationFlags) {
        // The channel is runtime-only and is never written to XML.
        return false;
    }

    /**
     * Returns the upload channel of the env props, correctly typed.
     *
     * @param ctx Env props.
     * @return {@code UploadChannelProps} instance, if present.
     */
    public static UploadChannelProps of(EnvProps ctx)
    {
        if (ctx == null)
            return null;
        // Returns null both when the prop is absent and when it holds another type.
        return ctx.getProp(ATOM) instanceof UploadChannelProps uploadChannel ? uploadChannel : null;
    }

    /**
     * Installs (or removes) the upload dispatcher. Without a handler every
     * reservation is refused.
     *
     * @param handler The dispatcher, or {@code null}.
     */
    public void setHandler(IHandler handler)
    {
        this.handler = handler;
    }

    /**
     * @return The installed dispatcher, or {@code null}.
     */
    public IHandler getHandler()
    {
        return this.handler;
    }

    /**
     * Sends a REMOTE_RESERVED answer built from a committed reservation :
     * rejection, or confirmation carrying the per-file answers.
     *
     * @param sequence Sequence number of the request.
     * @param reservation Committed reservation.
     * @return {@code false} if the channel is disposed (nothing sent).
     */
    public boolean sendReserved(int sequence, IUploadReservation reservation)
    {
        // A null reservation throws even when the channel is already disposed.
        if(reservation == null)
            throw new NullPointerException("reservation");
        if(isDisposed())
            return false;
        PropCnr args = new PropCnr(Atom.SYSTEM);
        args.setInt(P_SEQ, sequence);
        boolean accepted = reservation.isAccepted();
        args.setBool(P_OK, accepted);
        if(!accepted) {
            // String.valueOf sends a null reason as the text "null" rather than omitting the key.
            args.setString(P_REASON, String.valueOf(reservation.getRefusalReason()));
        } else {
            args.setString(P_RID, reservation.getID());
            args.setString(P_PATH, reservation.getPath());
            args.setInt(P_CHUNK, reservation.getChunkSize());
            args.setLong(P_MAX_BYTES, reservation.getRemainingBytes());
            args.setInt(P_MAX_FILES, reservation.getMaxFiles());
            args.setString(P_TYPES, String.valueOf(reservation.getPermittedTypes()));
            args.setInt(P_IDLE, reservation.getIdleTimeout());
            args.setInt(P_MAX_PAUSE, reservation.getMaxPause());
            args.setBool(P_NOTICES, reservation.isNoticeEnabled());
        }
        // Files are listed on refusal too, each marked not ok, and P_COUNT always equals the list
        // size.
        List<IUploadFile> files = reservation.getFiles();
        args.setInt(P_COUNT, files.size());
        for(IUploadFile file : files)
        {
            // Named from the file's own index, not its position in the list.
            PropCnr desc = new PropCnr(Atom.get(P_FILE + file.getFileIndex()));
            // A file is ok only if the whole reservation was accepted and the file itself was not
            // REFUSED. Only ok files receive a secret.
            boolean ok = accepted && (file.getState() != UploadState.REFUSED);
            desc.setBool(P_OK, ok);
            if(ok) {
                desc.setString(P_SECRET, reservation.getSecret(file.getFileIndex()));
                desc.setString(P_COMP, file.getCompression());
            } else {
                desc.setString(P_REASON, String.valueOf(file.getReason()));
            }
            try
            {
                args.addProp(desc);
            }
            catch(PropException e)
            {
                // Unlike encodeReserve, a failed add is only logged and the answer is still sent,
                // so P_COUNT can exceed the containers present.
                ILog.SEVERE(getClass(), "Failed adding the file container to the RESERVED answer", e);
            }
        }
        triggerRemoteEvent(REMOTE_RESERVED, args);
        return true;
    }

    /**
     * Sends a FILE_DONE notice.
     *
     * @param uploadID Upload identifier.
     * @param fileID File identifier.
     * @param vtype Type reported for the file (possibly empty).
     * @param size File size.
     * @return {@code false} if the channel is disposed.
     */
    public boolean sendFileDone(String uploadID, int fileID, String vtype, long size)
    {
        if(isDisposed())
            return false;
        PropCnr args = newAnswer(uploadID, fileID);
        // A null type is sent as an empty string.
        args.setString(P_VTYPE, vtype == null ? "" : vtype);
        args.setLong(P_SIZE, size);
        triggerRemoteEvent(REMOTE_FILE_DONE, args);
        return true;
    }

    /**
     * Sends a FILE_FAILED notice.
     *
     * @param uploadID Upload identifier.
     * @param fileID File identifier.
     * @param reason Failure reason.
     * @return {@code false} if the channel is disposed.
     */
    public boolean sendFileFailed(String uploadID, int fileID, String reason)
    {
        if(isDisposed())
            return false;
        PropCnr args = newAnswer(uploadID, fileID);
        args.setString(P_REASON, String.valueOf(reason));
        triggerRemoteEvent(REMOTE_FILE_FAILED, args);
        return true;
    }

    /**
     * Sends a CANCELLED notice.
     *
     * @param uploadID Upload identifier.
     * @param fileID File identifier.
     * @param reason Cancellation reason.
     * @return {@code false} if the channel is disposed.
     */
    public boolean sendCancelled(String uploadID, int fileID, String reason)
    {
        if(isDisposed())
            return false;
        PropCnr args = newAnswer(uploadID, fileID);
        args.setString(P_REASON, String.valueOf(reason));
        triggerRemoteEvent(REMOTE_CANCELLED, args);
        return true;
    }

    /**
     * Sends a PAUSED notice.
     *
     * @param uploadID Upload identifier.
     * @param fileID File identifier.
     * @param reason Pause reason.
     * @return {@code false} if the channel is disposed.
     */
    public boolean sendPaused(String uploadID, int fileID, String reason)
    {
        if(isDisposed())
            return false;
        PropCnr args = newAnswer(uploadID, fileID);
        args.setString(P_REASON, String.valueOf(reason));
        triggerRemoteEvent(REMOTE_PAUSED, args);
        return true;
    }

    /**
     * Sends a RESUMED notice.
     *
     * @param uploadID Upload identifier.
     * @param fileID File identifier.
     * @return {@code false} if the channel is disposed.
     */
    public boolean sendResumed(String uploadID, int fileID)
    {
        if(isDisposed())
            return false;
        triggerRemoteEvent(REMOTE_RESUMED, newAnswer(uploadID, fileID));
        return true;
    }

    private static PropCnr newAnswer(String uploadID, int fileID)
    {
        PropCnr args = new PropCnr(Atom.SYSTEM);
        // A null id is sent as the text "null".
        args.setString(P_RID, String.valueOf(uploadID));
        args.setInt(P_FID, fileID);
        return args;
    }

    // ─── Remote event dispatch ──────────────────────────────────────────────

    @Override
    public void onRemoteEvent(RemoteEvent event)
    {
        // May be null. RESERVE reports that as a refusal, while CANCEL and STATE ignore it.
        PropCnr args = event.getParameters();
        switch(event.getLocalID())
        {
            case REMOTE_RESERVE:
                handleReserve(args);
                break;

            case REMOTE_CANCEL:
                if(args != null)
                {
                    IHandler dispatcher = this.handler;
                    if(dispatcher != null)
                        dispatcher.onCancel(String.valueOf(args.getString(P_RID)),
                                            args.getInt(P_FID, -1),
                                            reasonOf(args));
                }
                break;

            case REMOTE_STATE:
                if(args != null)
                {
                    IHandler dispatcher = this.handler;
                    if(dispatcher != null)
                        dispatcher.onState(String.valueOf(args.getString(P_RID)),
                                           args.getInt(P_FID, -1),
                                           STATE_PAUSED.equals(args.getString(P_STATE)),
                                           reasonOf(args));
                }
                break;

            default:
                super.onRemoteEvent(event);
                break;
        }
    }

    private static String reasonOf(PropCnr args)
    {
        String reason = args.getString(P_REASON);
        return (reason == null) ? "" : reason;
    }

    private void handleReserve(PropCnr args)
    {
        if(args == null)
        {
            // With no parameters the sequence is unknown, so -1 is echoed. A missing handler takes
            // precedence over the protocol error.
            if(this.handler == null)
                sendRefused(-1, REASON_DISABLED);
            else
            {
                ILog.WARNING(getClass(), "Upload reservation request refused: no parameters");
                sendRefused(-1, REASON_PROTOCOL);
            }
            return;
        }
        int sequence = args.getInt(P_SEQ, -1);
        IHandler dispatcher = this.handler;
        if(dispatcher == null)
        {
            // Checked before decoding, so nothing is parsed when uploads are disabled.
            sendRefused(sequence, REASON_DISABLED);
            return;
        }
        UploadRequest request;
        try
        {
            // Only RuntimeException is caught. Any malformed input, including a file count of zero
            // or less, becomes a REASON_PROTOCOL refusal. The request has no source here.
            request = decodeRequest(args, null);
        }
        catch(RuntimeException e)
        {
            ILog.WARNING(getClass(), "Upload reservation request refused: " + e.getMessage());
            sendRefused(sequence, REASON_PROTOCOL);
            return;
        }
        // No answer is sent on this path. The handler must answer later through sendReserved or
        // sendRefused.
        dispatcher.onReserve(this, request);
    }

    // ─── Static helpers (request <-> container) ─────────────────────────────

    /**
     * Decodes a RESERVE container into a server-side request.
     *
     * @param args The RESERVE parameters.
     * @return The decoded request.
     * @throws IllegalArgumentException If the parameters are missing or malformed.
     */
    public static UploadRequest decodeRequest(PropCnr args)
    {
        return decodeRequest(args, null);
    }

    /**
     * Decodes a RESERVE container into a server-side request.
     *
     * @param args The RESERVE parameters.
     * @param fromClient Source of the request, or {@code null}.
     * @return The decoded request.
     * @throws IllegalArgumentException If the parameters are missing or malformed.
     */
    public static UploadRequest decodeRequest(PropCnr args, GProp<?> fromClient)
    {
        List<UploadFileRequest> files = decodeFiles(args);
        // A missing filter is allowed. UploadRequest stores it as an empty string.
        String types = args.getString(P_TYPES);
        if((types != null) && (types.length() > MAX_TYPES_LENGTH))
            throw new IllegalArgumentException("types longer than " + MAX_TYPES_LENGTH);
        // A missing sequence becomes -1, and notices default to on when absent.
        return new UploadRequest(args.getInt(P_SEQ, -1),
                                 files,
                                 args.getBool(P_NOTICES, true),
                                 types,
                                 fromClient);
    }

    /**
     * Encodes a client request as a RESERVE container.
     *
     * @param sequence Request sequence number.
     * @param files File requests.
     * @param notifications Download-time notifications wanted.
     * @param typeFilter Upload filter: permitted types pattern (possibly null).
     * @return The RESERVE parameters.
     */
    public static PropCnr encodeReserve(int sequence,
                                        List<UploadFileRequest> files,
                                        boolean notifications,
                                        String typeFilter)
    {
        PropCnr args = new PropCnr(Atom.SYSTEM);
        args.setInt(P_SEQ, sequence);
        args.setInt(P_COUNT, files.size());
        args.setBool(P_NOTICES, notifications);
        // An empty filter is omitted, so it decodes as null, the same as no filter.
        if((typeFilter != null) && !typeFilter.isEmpty())
            args.setString(P_TYPES, typeFilter);
        int index = 0;
        for(UploadFileRequest file : files)
        {
            // Named by list position (f0 .. fn-1), which is exactly the order decodeFiles reads
            // back.
            PropCnr desc = new PropCnr(Atom.get(P_FILE + (index++)));
            desc.setString(P_NAME, file.name);
            desc.setString(P_TYPE, file.type);
            desc.setLong(P_SIZE, file.size);
            desc.setLong(P_MOD, file.lastModified);
            desc.setString(P_COMP, file.compression);
            desc.setString(P_GROUP, file.group);
            try
            {
                args.addProp(desc);
            }
            catch(PropException e)
            {
                // Throwing here keeps P_COUNT consistent with the containers actually present.
                throw new IllegalStateException("Failed adding the file container to the RESERVE request", e);
            }
        }
        return args;
    }

    private static List<UploadFileRequest> decodeFiles(PropCnr args)
    {
        if(args == null)
            throw new IllegalArgumentException("no parameters");
        // A missing count reads as -1. Both it and zero are rejected, so a request always holds at
        // least one file.
        int count = args.getInt(P_COUNT, -1);
        if(count <= 0)
            throw new IllegalArgumentException("file count " + count);
        List<UploadFileRequest> files = new ArrayList<>();
        for(int i = 0; i < count; ++i)
        {
            // Every index below the count must hold a container. One gap rejects the whole
            // request.
            Object desc = args.getProp(P_FILE + i);
            if(!(desc instanceof PropCnr))
                throw new IllegalArgumentException("file " + i + " is missing");
            PropCnr cnr = (PropCnr) desc;
            // Missing fields are not rejected here: size becomes -1, modification time 0, and the
            // strings may be null.
            files.add(new UploadFileRequest(cnr.getString(P_NAME),
                                            cnr.getString(P_TYPE),
                                            cnr.getLong(P_SIZE, -1L),
                                            cnr.getLong(P_MOD, 0L),
                                            cnr.getString(P_COMP),
                                            cnr.getString(P_GROUP)));
        }
        return files;
    }

    /**
     * Sends a whole-request refusal.
     *
     * @param sequence Sequence number of the refused request.
     * @param reason One of the {@code REASON_*} constants.
     * @return {@code false} if the channel is disposed.
     */
    public boolean sendRefused(int sequence, String reason)
    {
        if(isDisposed())
            return false;
        PropCnr args = new PropCnr(Atom.SYSTEM);
        args.setInt(P_SEQ, sequence);
        args.setBool(P_OK, false);
        args.setString(P_REASON, String.valueOf(reason));
        // A whole-request refusal carries no file containers, so P_COUNT is 0.
        args.setInt(P_COUNT, 0);
        triggerRemoteEvent(REMOTE_RESERVED, args);
        return true;
    }

    @Override
    protected void onPropDispose() {
        // Cleared first so no dispatch reaches the handler during teardown. The send methods
        // return false once the channel reports disposed.
        this.handler = null;
        super.onPropDispose();
    }
}
