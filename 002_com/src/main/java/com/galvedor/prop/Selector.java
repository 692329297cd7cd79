package com.galvedor.prop;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Selector extends PropCnr implements
	IReferencingPropCnr,
	ISelectorExpression
{
	//**************************************************************************
	// STATIC
	//**************************************************************************
	
	public static final Selector EMPTY[] = new Selector[0];
	
	//**************************************************************************
	// FIELDS
	//**************************************************************************

	private SelectorExpression cachedExpression;
	private HashMap<String, ISelectorExpression> javaClassInstances;
	
	//**************************************************************************
	// CONSTRUCTORS
	//**************************************************************************
	
	public Selector()
	{
		super();
	}
	
	public Selector(Atom p_atm)
	{
		super(p_atm);
	}
	
	//**************************************************************************
	// PUBLIC/PACKAGE METHODS
	//**************************************************************************

	@Override
	public Selector clone()
	{
		try
		{
			Selector s = (Selector)super.clone();
			// A field-by-field clone would share the instance map with the original, so the copy
			// starts with none and resolves its own instances. The cached expression is still
			// shared.
			s.javaClassInstances = null;
			return s;
		}
		catch (CloneNotSupportedException eCatched)
		{
			// We never should get here because this object is cloneable
			throw new InternalError("Shouldn't be", eCatched);
		}
	}
	
	@Override // PropCnr
	public void onEventSelf(GEvent p_event)
	{
		switch (p_event.getEventID())
		{
			case 1:
			case 2:
			case 3:
			{
				GProp target = p_event.getEventTarget();
				// Only when a child in this selector is one of the selector expressions...
				if ((target.getParent() == this) && (Atom.TEXT.equals(target.getPropAtom())))
					updateExpression();
				break;
			}
			default:
				// Ignore uninteresting events
				break;
		}
	}
	
	@Override // PropCnr
	protected void onPropParentChanged(PropCnr old_parent, PropCnr new_parent)
	{
		// Only attaching re-evaluates. Detaching leaves the references as they are.
		if (new_parent != null)
			updateExpression();
	}
	
	private void updateExpression()
	{
		SelectorExpression oldExpr = cachedExpression;
		SelectorExpression newExpr = getSelectorExpression(false);

		// when a selector changes, reevaluate...
		if (oldExpr != newExpr)
		{
			if (newExpr != null)
				newExpr.parse();
			onExpressionChanged(newExpr);
		}
	}
	
	/**
	 * Evaluates the selector expression of this selector's TEXT property against the given
	 * environment and returns true if the selector is "applicable" within that environment.
	 * @param p_env Environment in which this selector should be evaluated
	 * @return boolean
	 */
	@Override
	public boolean isSelected(EnvProps p_env)
	{
		// Selectors with errors in their property tree aren't used
		if (hasPropTreeError(false))
			return false;
		
		SelectorExpression expr = null;
		try
		{
			// Default implementation uses a SelectorExpression to evaluate this selectors entire
			// expression. Derived implementations can override this behaviour.
			expr = getSelectorExpression(true);
			return expr != null && expr.isSelected(this, p_env);
		}
		catch (Throwable eCatched)
		{
			ILog.SEVERE(getClass(),
					"Failure evaluating selector",
					"Selector = " + getReferencePropName() + ": " + this,
					"Expression = " + expr,
					eCatched
				);
			return false;
		}
	}

	protected SelectorExpression createSelectorExpression(String p_expr)
	{
		return new SelectorExpression(p_expr);
	}

	protected ClassReference createClassReference(Atom p_atm, String p_clsName)
	{
		return new ClassReference(p_atm, p_clsName);
	}

	protected SelectorReference createSelectorReference(Atom p_atm, String p_selName)
	{
		return new SelectorReference(p_atm, p_selName);
	}

	/**
	 * Returns the selector expression of this selector's TEXT property. To override the default
	 * implementation override the create*()-methods in this class.
	 * <p>
	 * When 'p_forUsage' is true, the expression is parsed and, if parsing succeeds, cached in this
	 * selector. When 'p_forUsage' is false and no valid cached expression exists, a new unparsed
	 * expression is returned without being cached.
	 * </p>
	 * @param p_forUsage
	 * @return SelectorExpression, or null if there is no expression or parsing failed
	 */
	public synchronized SelectorExpression getSelectorExpression(boolean p_forUsage)
	{
		String expr = getString(Atom.TEXT);
		// Cached expression may have expired...
		if (cachedExpression != null && !cachedExpression.expression.equals(expr))
			cachedExpression = null;
		
		if (cachedExpression == null)
		{
			if (expr != null)
			{
				SelectorExpression exprObj = null;
				// Instances resolved for the previous expression must not serve the rebuilt one.
				javaClassInstances = null;
				try
				{
					exprObj = createSelectorExpression(expr);
					if (p_forUsage)
					{
						// A failed parse is not cached, so every later call parses and logs again.
						if (exprObj.parse())
							cachedExpression = exprObj;
						else
							ILog.SEVERE(getClass(), "Failed parsing SelectorExpression", expr, exprObj.getError());
					}
					else
					{
						// Don't update cached expression!
						return exprObj;
					}
				}
				catch (Throwable eCatched)
				{
					ILog.SEVERE(getClass(), "Failed parsing SelectorExpression", expr, eCatched);
				}
			}
		}

		return cachedExpression;
	}

	public ISelectorExpression getJavaClassInstance(String p_javaClassName)
	{
		// The cache check and the store below are separate locked blocks. Two threads can both
		// resolve the same class, and the last put wins.
		synchronized (this)
		{
			ISelectorExpression instance = javaClassInstances != null ? javaClassInstances.get(p_javaClassName) : null;
			if (instance != null)
				return instance;
		}

		ClassReference classRef = null;
		for (GProp child : getProps())
		{
			if (child instanceof ClassReference)
			{
				ClassReference ref = (ClassReference)child;
				if (p_javaClassName.equals(ref.getString()))
				{
					classRef = ref;
					break;
				}
			}
		}
		
		ISelectorExpression instance = null;
		// Each failure is logged and null is returned, and nothing is cached, so the next call
		// searches again.
		if (classRef == null)
			ILog.SEVERE(getClass(), "ISelectorExpression class '" + p_javaClassName + "' not found");
		else
		{
			Object inst = classRef.getRuntimeInstance();
			if (inst == null)
				ILog.SEVERE(getClass(), "ISelectorExpression instance for class '" + p_javaClassName + "' not created");
			else if (!(inst instanceof ISelectorExpression))
				ILog.SEVERE(getClass(), "ISelectorExpression instance for class '" + p_javaClassName + "' is not valid: interface '" + ISelectorExpression.class.getName() + "' is not implemented");
			else
			{
				instance = (ISelectorExpression)inst;

				synchronized (this)
				{
					if (javaClassInstances == null)
						javaClassInstances = new HashMap<String, ISelectorExpression>(2);
					javaClassInstances.put(p_javaClassName, instance);
				}
			}
		}
		return instance;
	}
	
	//**************************************************************************
	// IPropReference
	//**************************************************************************
	
	@Override // IPropReference
	public IPropReference.IRefType getReferenceType()
	{
		return IPropReference.RefType.Selector;
	}

	@Override // IPropReference
	public boolean usesMultipleReferencing()
	{
		return true;
	}
	
	@Override // IPropReference
	public IReferencingGProp getReferencingProp()
	{
		return null;
	}
	
	@Override // IPropReference
	public IReferencingGProp[] getReferencingProps()
	{
		return getSelectorReferences();
	}
	
	//**************************************************************************
	// PROTECTED/PUBLIC METHODS
	//**************************************************************************
	
	protected void onExpressionChanged(SelectorExpression p_newExpr)
	{
		HashSet<String> refs = new HashSet<String>();
		HashSet<String> classRefs = new HashSet<String>();
		if (p_newExpr != null)
		{
			p_newExpr.parse();
			p_newExpr.getReferences(refs, classRefs);
		}
		// Delete old references that are not used in new expression
		GProp[] props = getProps();
		for (GProp prop: props)
		{
			if (prop instanceof SelectorReference)
			{
				SelectorReference ref = (SelectorReference)prop;
				// remove() returning true means the name is still used, so the child stays and the
				// name drops out of the set; only unmatched names are added below. A second child
				// with the same name finds it already removed and is deleted.
				if (!refs.remove(ref.getReference()))
					removeProp2(ref);
			}
		}
		for (GProp prop: props)
		{
			if (prop instanceof ClassReference)
			{
				ClassReference ref = (ClassReference)prop;
				if (!classRefs.remove(ref.getString()))
					removeProp2(ref);
			}
		}
		// Add new references that are not already referenced
		for (String selName: refs)
		{
			// Generated references get unique atoms and are volatile.
			SelectorReference ref = createSelectorReference(createUniqueAtom("sel"), selName);
			ref.setPropVolatile();
			addProp2(ref);
		}
		for (String className: classRefs)
		{
			ClassReference ref = createClassReference(createUniqueAtom("java"), className);
			ref.setPropVolatile();
			addProp2(ref);
		}
	}

	public SelectorReference[] getSelectorReferences()
	{
		ArrayList<SelectorReference> refs = null;
		for (GProp child : getProps())
		{
			if (child instanceof SelectorReference)
			{
				if (refs == null)
					refs = new ArrayList<SelectorReference>();
				
				refs.add((SelectorReference)child);
			}
		}
		// Returns null, not an empty array, when there are no selector references.
		return refs != null ? refs.toArray(new SelectorReference[refs.size()]) : null;
	}
	
	@Override // PropCnr
	public boolean verify(PropVerification p_verification)
	{
		if (!super.verify(p_verification))
			return false;

		StringProp prop = getProp(Atom.TEXT, StringProp.class);
		if (prop != null)
		{
			// Takes an uncached expression so verification leaves the cache unchanged.
			SelectorExpression selExpr = getSelectorExpression(false);
			if (selExpr != null)
			{
				selExpr.parse();
				selExpr.a(prop, p_verification);
			}
		}
		
		// Once the superclass check passes, this is true whatever the expression contains.
		return true;
	}
}
