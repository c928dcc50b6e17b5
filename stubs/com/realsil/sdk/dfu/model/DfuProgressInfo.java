// Stand-in for the Realtek (Realsil) SDK's DFU progress model.
package com.realsil.sdk.dfu.model;

public class DfuProgressInfo {
}
