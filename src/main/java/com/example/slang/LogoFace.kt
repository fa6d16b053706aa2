/*
 * Wraps a single nullable logo index as a comparable value.
 */
package com.example.slang

data class LogoFace(val logoIndex: Int?)
