// Stand-in for the reporting client's public-data holder com.cmcm.support.KSupportPublicBean
// (vendor SDK); the host passes none.
package com.cmcm.support;

public class KSupportPublicBean {
}
