package com.bribemex.status;

/** One agent task row. */
public class Row {
  public int row;            // sheet row number
  public String number;
  public String status;
  public String valid;
  public String remark1;
  public String remark2;
  public String others;

  /** The status this row was created with. */
  public String savedStatus = "";

  /** When true, the row is shown without edit controls. */
  public boolean viewOnly = false;

  public Row(int row, String number, String status,
             String valid, String remark1, String remark2, String others) {
    this.row = row;
    // Null arguments become "", so these fields are never null after construction.
    this.number = number == null ? "" : number;
    this.status = status == null ? "" : status;
    this.valid = valid == null ? "" : valid;
    this.remark1 = remark1 == null ? "" : remark1;
    this.remark2 = remark2 == null ? "" : remark2;
    this.others = others == null ? "" : others;
    // This is copied after that normalisation, so a null status also gives an empty savedStatus.
    this.savedStatus = this.status;
  }
}
