/*
 * One function object serves many queries, and the id given at construction picks the branch that
 * runs on every call. Listener branches cast the argument to a (String) -> Unit and call it with
 * one table name, which lets a query tell its observers which table changed. Cursor branches read
 * the current row by column index and build one row object. The argument's type must match the
 * branch, or invoke throws ClassCastException.
 */
package com.alvitec.core.db

import app.cash.sqldelight.db.SqlCursor

/**
 * Either notifies a table listener with its table name or maps a cursor row,
 * depending on the id given at construction.
 */
internal class TasksQueriesLambda1(
  private val `value`: Int,
) : (Any?) -> Any? {
  /**
   * The when is an expression, so the chosen branch's value is returned. Listener branches return
   * Unit.
   */
  override fun invoke(o: Any?): Any? = when (`value`) {
    0 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    // Reads column 0 as text. A SQL NULL there fails the !! with NullPointerException.
    1 -> (o as SqlCursor).getString(0)!!
    2 -> {
      val listener = o as (String) -> Unit
      listener.invoke("setting")
    }
    3 -> {
      val listener = o as (String) -> Unit
      listener.invoke("setting")
    }
    4 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    5 -> (o as SqlCursor).getString(0)!!
    6 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    7 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    8 -> {
      val listener = o as (String) -> Unit
      listener.invoke("need")
    }
    9 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task_turn")
    }
    10 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    11 -> {
      val listener = o as (String) -> Unit
      listener.invoke("need")
    }
    12 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    13 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    14 -> 
        with(o as SqlCursor) { 
    	
    	// Columns 0 to 9 map by position. kind, lastError, answeredAt and scopeSite may be NULL
    	// and pass through as null, while the other columns must be non-null.
    	needRow(
    		id = getString(0)!!,
    		ownerKind = getString(1)!!,
    		ownerId = getString(2)!!,
    		selector = getString(3)!!,
    		value = getString(4)!!,
    		kind = getString(5),
    		lastError = getString(6),
    		answeredAt = getString(7),
    		scopeSite = getString(8),
    		createdAt = getLong(9)!!,
    	)
    }
    15 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    16 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task_turn")
    }
    17 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    // Columns 0 to 18 map by position into Task. The value at index 4 is passed without a name, so
    // it fills the fifth constructor parameter. Only insightId, parentId and remindAfter may be
    // NULL.
    18 -> 
    with(o as SqlCursor) { Task(id=getString(0)!!, title=getString(1)!!, body=getString(2)!!, kind=getString(3)!!,
					getString(4)!!,
					ownerKind=getString(5)!!,
					ownerId=getString(6)!!,
					source=getString(7)!!,
					insightId=getString(8),
		sourceBinding=getString(9)!!, outcome=getLong(10)!!, retry=getString(11)!!, retryAfter=getLong(12)!!,
		parentId=getString(13),
		disposition=getString(14)!!,
				createdAt=getLong(15)!!, remindAfter=getString(16), 

			progressStep=getLong(17)!!,
			progressTotal=getLong(18)!!)
			}
    // Builds Task from the same columns exactly as id 18 does, so both ids give equal objects for
    // the same row.
    19 -> 
    with(o as SqlCursor) { Task(id=getString(0)!!, title=getString(1)!!, body=getString(2)!!, kind=getString(3)!!,
					getString(4)!!,
					ownerKind=getString(5)!!,
					ownerId=getString(6)!!,
					source=getString(7)!!,
					insightId=getString(8),
		sourceBinding=getString(9)!!, outcome=getLong(10)!!, retry=getString(11)!!, retryAfter=getLong(12)!!,
		parentId=getString(13),
		disposition=getString(14)!!,
				createdAt=getLong(15)!!, remindAfter=getString(16), 

			progressStep=getLong(17)!!,
			progressTotal=getLong(18)!!)
			}
    20 -> {
      with(o as SqlCursor) { 
    	
    	// Reads the same ten columns in the same order as id 14, but builds openNeedsRow instead
    	// of needRow.
    	openNeedsRow(
    		id = getString(0)!!,
    		ownerKind = getString(1)!!,
    		ownerId = getString(2)!!,
    		selector = getString(3)!!,
    		value = getString(4)!!,
    		kind = getString(5),
    		lastError = getString(6),
    		answeredAt = getString(7),
    		scopeSite = getString(8),
    		createdAt = getLong(9)!!,
    	)
    }
    }
    21 -> {
      val listener = o as (String) -> Unit
      listener.invoke("task")
    }
    22 -> {
      val listener = o as (String) -> Unit
      listener.invoke("need")
    }
    23 -> {
      val listener = o as (String) -> Unit
      listener.invoke("vault_item")
    }
    24 -> {
      val listener = o as (String) -> Unit
      listener.invoke("vault_site")
    }
    25 -> 
        with(o as SqlCursor) { sitesRow(getString(0)!!,
				getString(1)!!,
				getString(2)!!,
				getLong(3)!!) }
    26 -> 
        with(o as SqlCursor) { 

	// Reads two text columns: value_ from index 0 and siteId from index 1.
	tagRow(
		value_=getString(0)!!,
		siteId=getString(1)!!)
}
    27 -> {
      val listener = o as (String) -> Unit
      listener.invoke("vault_site")
    }
    28 -> {
      with(o as SqlCursor) { 
    	
    	// Twenty columns map by position. backupcodes, recoverykey, host, path, port, scriptruns
    	// and lastUsedAt may be null. The byte columns at 14 and 15 must be non-null.
    	Vault_item(
    		id = getString(0)!!,
    		vaultId = getString(1)!!,
    		username = getString(2)!!,
    		password = getString(3)!!,
    		secretkey = getString(4)!!,
    		backupcodes = getString(5),
    		recoverykey = getString(6),
    		note = getString(7)!!,
    		title = getString(8)!!,
    		icon = getString(9)!!,
    		host = getString(10),
    		path = getString(11),
    		port = getString(12),
    		scriptruns = getLong(13),
    		hibpblob = getBytes(14)!!,
    		hibpsig = getBytes(15)!!,
    		hibpchecked = getLong(16)!!,
    		addedat = getLong(17)!!,
    		modifiedat = getLong(18)!!,
    		lastUsedAt = getLong(19),
    	)
    }
    }
    else -> {
      // Every id outside 0 to 28 lands here and maps rows exactly as id 28 does. An unknown id is
      // therefore never rejected, and any argument that is not a cursor throws on the cast.
      with(o as SqlCursor) { 
    	
    	Vault_item(
    		id = getString(0)!!,
    		vaultId = getString(1)!!,
    		username = getString(2)!!,
    		password = getString(3)!!,
    		secretkey = getString(4)!!,
    		backupcodes = getString(5),
    		recoverykey = getString(6),
    		note = getString(7)!!,
    		title = getString(8)!!,
    		icon = getString(9)!!,
    		host = getString(10),
    		path = getString(11),
    		port = getString(12),
    		scriptruns = getLong(13),
    		hibpblob = getBytes(14)!!,
    		hibpsig = getBytes(15)!!,
    		hibpchecked = getLong(16)!!,
    		addedat = getLong(17)!!,
    		modifiedat = getLong(18)!!,
    		lastUsedAt = getLong(19),
    	)
    }
    }
  }
}
