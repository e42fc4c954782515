/*
 * Opens the one-month VIP item from u10002's Settings, then fills the bank card and phone card
 * forms. It checks that a short card number and a missing card password are refused before each
 * form is submitted.
 */
package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import launcher.HostTest;

import org.junit.Test;

public class PayBankActivityTest extends HostTest {

	@Override
	protected void start() throws Exception {
		launchToSettings("u10002");
		host.act("tap server");
		host.act("tap VIP会员1个月");
	}

	/** Bank card: a bank from the grid, then the form's checks, then "pay" is submitted; the phone card form the same. */
	@Test
	public void cardFormsCheckThenSubmit() throws Exception {
		host.act("tap paytype_bank");
		assertEquals(PayBankActivity.class, host.top().getClass());
		host.act("tap iv_bank");
		assertTrue(host.screen(), host.screen().contains("\"充值金额30元\""));
		// An eight-digit number is refused as a wrong bank card number.
		host.act("type cardNo 62220202");
		host.act("tap submit");
		assertTrue(shown(), shown().contains("toast: 银行卡号错误"));
		host.act("type cardNo 6222020200112233");
		host.act("type uname 张三");
		host.act("type uid 110101199001011234");
		host.act("type phone 13800000002");
		host.act("tap submit");
		assertTrue(host.screen(), host.screen().contains("提交成功"));
		host.act("tap 确定");
		assertEquals(PayTypeActivity.class, host.top().getClass());

		host.act("tap paytype_phone");
		// With a phone card number but no password, the form stops at the password check.
		host.act("type cardNo 12345678901");
		host.act("tap submit");
		assertTrue(shown(), shown().contains("toast: 充值卡密码不能为空"));
		host.act("type cardPass 99887766");
		host.act("tap carrier_unicom");
		host.act("tap submit");
		assertTrue(host.screen(), host.screen().contains("提交成功"));
	}
}
