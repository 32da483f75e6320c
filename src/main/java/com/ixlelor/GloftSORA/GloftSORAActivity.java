/*
 * Declares this package's activity, which inherits all its behavior unchanged from
 * MiraTixActivity.
 */
package com.ixlelor.GloftSORA;

import com.miratix.MiraTixActivity;

public class GloftSORAActivity extends MiraTixActivity {}
