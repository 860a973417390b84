/*
 * Traces the route to a host by pinging it once per TTL value, from 1 up to 30, and reporting
 * which address answered at each hop until the host itself replies. doExec checks the host and
 * connectivity first, then pingTrace builds each ping command, runs it through runCommand and
 * parses the text with parsePingOutput. Each hop line goes to both outputs, while the raw
 * responses are collected and written to the stream only at the end.
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.traceroute;

import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.support.netdiagnose.task.NetDiagnoseTask;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;

public class TracerouteTask extends NetDiagnoseTask {

	private String host;

	public TracerouteTask(String host) {
		this.host = host;
	}

	@Override
	protected Result doExec() {
		Logger.info("TracerouteTask", "doExec entry!");
		Result result = new Result();
		// An empty host fails at once with a message and publishes nothing.
		if (TextUtils.isEmpty(host)) {
			result.output = "未指定host\n";
			return result;
		}
		if (!this.isNetAvailable()) {
			result.output = "没有可用的网络链接";
			return result;
		} else {
			// Success means pingTrace finished without an exception, not that the host was
			// reached.
			result.success = this.pingTrace(host);
		}

		// 输出换行分隔各部分结果
		publish(NetDiagnoseTask.FLAG_ALL, "", "\n");
		return result;
	}

	private boolean pingTrace(String host) {
		try {
			publish(NetDiagnoseTask.FLAG_ALL, "", "Trace to ", this.host);
			publish(NetDiagnoseTask.FLAG_CALLBACK, "", "（此处可能比较耗时，请耐心等待）");
			publish(NetDiagnoseTask.FLAG_ALL, "", ":\n");
			StringBuilder stringBuilder = new StringBuilder();
			int ttl = 1;
			int maxTtl = 30;
			// Ends when the host replies, after 30 hops, or when the task is cancelled.
			while (ttl <= maxTtl && !isCancelled()) {
				int addWait = 0;
				if (!isWifiNetwork()) {
					addWait = 2;
				}
				// Integer division adds one second per ten hops: on Wi-Fi, ttl 1 gives 3 + 0 + 0 =
				// 3 seconds, off Wi-Fi ttl 25 gives 3 + 2 + 2 = 7.
				int waitTime = 3 + ttl / 10 + addWait;
				// One packet (-c 1) with a deadline in seconds (-w); the %d is filled with the TTL
				// by String.format below.
				String cmd = "ping -c 1 -w "+waitTime+" -t %d "+this.host;

				publish(NetDiagnoseTask.FLAG_ALL, "", OutputFormatter.format(ttl + ". ", 1));

				cmd = String.format(cmd, ttl);
				// Raw log entries look like "w3,t1 :" followed by the full command output.
				stringBuilder.append("w").append(waitTime);
				stringBuilder.append(",t").append(ttl);
				stringBuilder.append(" :\n");

				String output = runCommand(cmd);
				final PingResult pingResult = parsePingOutput(output);
				// The hop address stays empty when no output line contains "from".
				publish(NetDiagnoseTask.FLAG_ALL, "", OutputFormatter.format(pingResult.from, 1), "\n");
				stringBuilder.append("响应：\n").append(pingResult.response).append("\n");

				// A hop that only sends back a TTL-exceeded notice still shows 100% loss in the
				// summary, so the loop continues.
				if (pingResult.reachable) {
					publish(NetDiagnoseTask.FLAG_ALL, "", OutputFormatter.format(this.host, 2), "\n");
					break;
				}
				ttl++;
			}
			publish(NetDiagnoseTask.FLAG_STREAM, "", "Trace原始数据:\n");
			publish(NetDiagnoseTask.FLAG_STREAM, "",
					OutputFormatter.format(stringBuilder.toString(), 1));
			return true;
		} catch (Throwable e) {
			Logger.error("TracerouteTask",
					"pingTrace error: ", e);
			publish(NetDiagnoseTask.FLAG_ALL, "ERROR_TracerouteTask",
					"pingTrace error:", e, "\n");
		}
		return false;
	}

	private PingResult parsePingOutput(String output) {
		PingResult pingResult = new PingResult();
		pingResult.response = output;
		if (!TextUtils.isEmpty(output)) {
			String[] lineStrs = output.split("\n");
			if (lineStrs != null && lineStrs.length > 0) {
				for (String s : lineStrs) {
					String lowerLine = s.toLowerCase();
					Logger.info("TracerouteTask", "tmp: ", lowerLine);
					if(lowerLine.contains("from")) {
						// Indexes come from the lowercase copy but text is cut from the original
						// line, keeping its case.
						int from = lowerLine.indexOf("from ")+"from ".length();
						int fromSpace = lowerLine.indexOf(" ", from);
						if(fromSpace>0) {
							StringBuilder fromRet = new StringBuilder();
							fromRet.append(s.substring(from, fromSpace));
							int ipFrom = fromSpace+1;
							int lastSpace = lowerLine.indexOf(" ", ipFrom);
							String ip;
							if(lastSpace>0) {
								ip = s.substring(ipFrom, lastSpace);
							} else {
								ip = s.substring(ipFrom);
							}
							if(ip.startsWith("(")) {
								fromRet.append(ip);
							}
							pingResult.from = fromRet.toString();
						} else {
							pingResult.from = s.substring(from);
						}
					}
					if (lowerLine.contains("transmitted") && lowerLine.contains("received")
							&& lowerLine.contains("loss")) {
						if (lowerLine.contains("100%")) {
							pingResult.reachable = false;
						} else {
							pingResult.reachable = true;
						}
					}
				}
			}
		}
		return pingResult;
	}

	/**
	 * With no matching lines the result stays unreachable with an empty address.
	 */
	private static class PingResult {
		public boolean reachable = false;
		public String from = "";
		public String response = "";
	}

}
