package com.garrenex.iscsigw.enums;

/**
 * Job lifecycle states; PROCESSING is the only non-terminal state.
 */
public enum  JobStatus {

  PROCESSING,   //진행중
  FINISH, //완료
  ERROR //에러
}
