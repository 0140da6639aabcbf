package com.garrenex.iscsigw.request.iqn.createiqn;

import com.garrenex.iscsigw.request.initiator.createinitiator.InitiatorDto;

/**
 * The iqn routes take the same body as the initiator routes: volume id and iqn.
 */
public class IqnDto extends InitiatorDto {
}
