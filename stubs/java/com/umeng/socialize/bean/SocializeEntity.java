// Stand-in for the Umeng share SDK's share entity, handed to SnsPostListener.onComplete.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
