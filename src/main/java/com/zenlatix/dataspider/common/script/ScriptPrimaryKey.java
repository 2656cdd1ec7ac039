/*
 * Serializable holder of two public, mutable strings with no checks; MigrationUtil turns it into a
 * ScriptPK.
 */
package com.zenlatix.dataspider.common.script;

import java.io.Serializable;

/**
 * Primary key of a 1.5 script: the resource path and the script name in it.
 */
public class ScriptPrimaryKey implements Serializable {

    public String path;

    public String name;

}
