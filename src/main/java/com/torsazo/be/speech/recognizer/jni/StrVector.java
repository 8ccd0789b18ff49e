/*
 * Wraps a string vector held behind the handle swigCPtr and forwards size, add, get, set and the
 * other operations to recognizerJNI together with that handle. The swigCMemOwn flag decides
 * whether delete() releases the underlying vector; delete() or finalization releases it at most
 * once and then zeroes the handle. iterator() and toArray() are built on size() and get().
 */
package com.torsazo.be.speech.recognizer.jni;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class StrVector implements Iterable<String> {
	  protected boolean swigCMemOwn;
	  private long swigCPtr;

	  protected StrVector(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(StrVector obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  /**
	   * Finalization releases an owned vector if delete() was never called.
	   */
	  protected void finalize() {
	    delete();
	  }

	  /**
	   * The method is synchronized and clears the flag before releasing, so a second call, or a
	   * finalizer racing an explicit call, finds nothing left to release; a wrapper that does not
	   * own its vector only forgets its handle.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        recognizerJNI.delete_StrVector(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  /**
	   (Enhancement) Provides a basic iterator for traversing the
	   std::vector&lt;T&gt;.

	   Adds Java 'for each' support for std::vector&lt;T&gt;.
	  **/
	  public Iterator<String> iterator() {
	    return new Iterator<String>() {
	      private int i_ = 0;
	      // Re-reads size() on each check, so the iterator sees elements that are added or cleared
	      // while it runs.
	      public boolean hasNext() {
	        return i_ < size();
	      }
	      public String next() {
	        if (!hasNext())
	          throw new NoSuchElementException();
	        ++i_;
	        return get(i_ - 1);
	      }
	      public void remove() {
	        throw new UnsupportedOperationException();
	      }
	    };
	  }

	  /**
	   (Enhancement) Provides a basic way for clients to convert a
	   std::vector&lt;T&gt; to a Java array.
	  **/
	  public String[] toArray() {
	    if (0 == size())
	      return new String[0];
	    // size() returns a long, which is narrowed to int for the array length.
	    String[] ret = new String[(int)size()];
	    for (int i = 0; i < size(); i++)
	      ret[i] = get(i);
	    return ret;
	  }

	  public StrVector() {
	    this(recognizerJNI.new_StrVector__SWIG_0(), true);
	  }

	  public StrVector(long n) {
	    this(recognizerJNI.new_StrVector__SWIG_1(n), true);
	  }

	  public long size() {
	    return recognizerJNI.StrVector_size(swigCPtr, this);
	  }

	  public long capacity() {
	    return recognizerJNI.StrVector_capacity(swigCPtr, this);
	  }

	  public void reserve(long n) {
	    recognizerJNI.StrVector_reserve(swigCPtr, this, n);
	  }

	  public boolean isEmpty() {
	    return recognizerJNI.StrVector_isEmpty(swigCPtr, this);
	  }

	  public void clear() {
	    recognizerJNI.StrVector_clear(swigCPtr, this);
	  }

	  public void add(String x) {
	    recognizerJNI.StrVector_add(swigCPtr, this, x);
	  }

	  public String get(int i) {
	    return recognizerJNI.StrVector_get(swigCPtr, this, i);
	  }

	  public void set(int i, String val) {
	    recognizerJNI.StrVector_set(swigCPtr, this, i, val);
	  }

	}
