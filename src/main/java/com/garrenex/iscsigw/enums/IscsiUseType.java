package com.garrenex.iscsigw.enums;

/**
 * Selects how an iSCSI volume is provisioned; constant names are used as they stand and may be
 * matched by name, so renaming them changes stored or sent values.
 */
public enum IscsiUseType {

  //일반적의미에서의 iSCSI
  normal,
  //기존 NA에서, volume을 삭제/생성하지 않고 그 자리에 새로 생성하여 iSCSI에 mount 하는 서비스를 위해 사용되는 iSCSI
  tac
}
