package com.galvedor.prop;

/**
 * Marks a property whose tree is a proxy of another property tree (see {@link ProxyPropCnrImpl}).
 */
public interface IProxyProp {
}
