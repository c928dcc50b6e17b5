// Stand-in for the Realtek (Realsil) SDK's DFU thread callback base class.
package com.realsil.sdk.dfu.core;

public abstract class DfuThreadCallback {
}
