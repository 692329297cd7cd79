package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.SendTransaction;
import com.galvedor.comm.session.SessionTransMgr;

import java.util.Set;

public class CSSAssetReferences extends AssetReferences {

	protected CSSAssetReferences() {
	}

	public CSSAssetReferences(Atom nameAtom) {
		super(nameAtom);
	}

	@Override
	public CSSAssetReferences clone() {
		return (CSSAssetReferences)super.clone();
	}

	/**
	 * Notifies the client to download the custom CSS resources directly referenced by this {@link CSSAssetReferences}
	 * that are not yet cached.
	 * @param nc the value sent with each notification; if greater than 0, size and modification time are sent too
	 * @param rp the provider deciding whether a CSS resource has to be cached
	 * @param tm the transaction manager
	 */
	public void sendCustomCSS(int nc, IPropMgrInfoProvider rp, SessionTransMgr tm) {
		// Covers only files referenced directly by this object. A null set means there are none.
		Set referenceUrlFiles = getDirectReferencedTargetFiles();
		if(referenceUrlFiles != null) {
			for(FileURIPropCnr f: (Set<FileURIPropCnr>)referenceUrlFiles) {
				if(f.getURL() == null) {
					ILog.WARNING(getClass(), "Custom CSS resource not found: " + f.getReferencePropName());
					continue;
				}
				long size = f.getSize();
				long t = f.getModificationTime();
				// A negative size or a non-positive time marks a missing resource, for example a
				// file-based entry whose file no longer exists.
				if(size < 0 || t <= 0)
					ILog.WARNING(getClass(), "Custom CSS resource is gone: no size, no last modification time: " + f.getReferencePropName());
				else { // name, size, and modification time are valid!
					// The name sent to the client has ':' replaced by '$'. For example, "x:a.css"
					// becomes "x$a.css".
					String name = f.getReferencePropName().replace(':', '$');
					if(rp.cacheCustomCSS(name)) { // is not yet cached!
						ILog.INFO(getClass(), "Sending custom CSS to client: " + name);
						SendTransaction st = tm.createTransaction();
						if(st == null) {
							ILog.SEVERE(getClass(), "No send transaction created = null", new Exception("Stack Trace"));
							continue;
						}
						// The fixed header comes first, then the name. Size and time follow as
						// decimal strings only when nc > 0.
						st.appendByte(7);
						st.appendByte(1);
						st.appendByte(nc);
						st.appendByte(0);
						st.appendUnsigned(8192);
						st.appendString(name);
						if(nc > 0) {
							st.appendString(Long.toString(size));
							st.appendString(Long.toString(t));
						}
						tm.sendTransaction(st);
					}
				}
			}
		}
	}

	@Override
	protected String getFileTypeDescr() {
		return "CSS file";
	}

	@Override
	protected boolean isValidFileExtension(String ext) {
		return "css".equalsIgnoreCase(ext);
	}

	@Override
	protected String getErrorMessage(String fileName) {
		return "The CSS Asset File \"" + fileName + "\" does not have the valid file extension \".css\"";
	}

}
