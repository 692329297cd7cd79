package com.galvedor.prop;

import java.util.Set;

/**
 * Checks of referencing properties, used by the verification of property trees.
 */
final class References {

	/**
	 * The failure of a reference check.
	 */
	static final class Result {
		private final String englishMessage;

		Result(String englishMessage) {
			this.englishMessage = englishMessage;
		}

		String getEnglishMessage() {
			return this.englishMessage;
		}
	}

	private References() {
	}

	/**
	 * Checks that a referencing property refers to valid targets. A reference without a value is not checked.
	 * @param refType the kind of reference
	 * @param context the property from which the reference is looked up
	 * @param rp the referencing property
	 * @return null if the reference is valid, else the failure
	 */
	static Result checkReference(IPropReference.IRefType refType, GProp<?> context, IReferencingGProp rp) {
		if (rp instanceof GProp<?>) {
			Object value = ((GProp<?>)rp).getPropValue();
			// A property with a null or empty value refers to nothing and passes.
			if (value == null || value.toString().isEmpty()) return null;
		}
		String message;
		if (rp instanceof AbstractReference<?>) {
			// A resolved target is enough; otherwise wouldValidate reports why a lookup from the
			// context fails.
			message = rp.getDirectReferencedTarget() != null ? null : ((AbstractReference<?>)rp).wouldValidate(context);
		} else if (rp.isReferencingMultipleTargets()) {
			message = null;
			Set<IGProp<?>> targets = rp.getDirectReferencedTargetSet();
			if (targets != null) {
				// With several targets, only a disposed one fails; a null or empty set passes.
				for (IGProp<?> target: targets) {
					if (target.isDisposed()) {
						message = "Reference " + target.getPropName() + " is disposed";
						break;
					}
				}
			}
		} else {
			IGProp<?> target = rp.getDirectReferencedTarget();
			message = target == null ? "Reference not found" : target.isDisposed() ? "Reference is disposed" : null;
		}
		// The message is prefixed with the reference type's fallback text.
		return message != null ? new Result(refType.getFallback() + ": " + message) : null;
	}
}
