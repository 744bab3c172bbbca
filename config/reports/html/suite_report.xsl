<?xml version="1.0" encoding="UTF-8"?>
<!-- The suite report (DBReports_suiteReport): each suite's status and counts, and its scripts. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="useDBURL"/>
	<xsl:template match="/suites">
		<html><head><title>Suite report</title></head><body>
			<xsl:for-each select="suite">
				<xsl:variable name="s" select="suiteSummary"/>
				<h2><xsl:value-of select="$s/SUITENAME"/>: <span class="{$s/SUITESTATUS}"><xsl:value-of select="$s/SUITESTATUS"/></span></h2>
				<p><xsl:value-of select="$s/BROWSERTYPE"/>, <xsl:value-of select="$s/STARTTIME"/> to <xsl:value-of select="$s/ENDTIME"/>
					(<xsl:value-of select="$s/TIMETAKEN"/> ms). Scripts: <xsl:value-of select="$s/TOTALCOUNT"/>, passed <xsl:value-of select="$s/PASSEDCOUNT"/>,
					failed <xsl:value-of select="$s/FAILEDCOUNT"/>, errors <xsl:value-of select="$s/ERRORCOUNT"/>, skipped <xsl:value-of select="$s/SKIPPEDCOUNT"/>,
					aborted <xsl:value-of select="$s/ABORTEDCOUNT"/>.</p>
				<table border="1">
					<tr><th>Script</th><th>Status</th><th>Steps</th><th>Failures</th><th>Errors</th><th>Time (ms)</th></tr>
					<xsl:for-each select="scriptSummaries/summary">
						<tr>
							<td><xsl:choose>
								<xsl:when test="$useDBURL = 'true'"><a href="/_s_/dyn/pro/DBReports_scriptReport?id={SCRIPTREPORTID}"><xsl:value-of select="SCRIPTNAME"/></a></xsl:when>
								<xsl:otherwise><a href="{SCRIPTREPORTID}.html"><xsl:value-of select="SCRIPTNAME"/></a></xsl:otherwise>
							</xsl:choose></td>
							<td class="{SCRIPTSTATUS}"><xsl:value-of select="SCRIPTSTATUS"/></td>
							<td><xsl:value-of select="TOTALSTEPS"/></td>
							<td><xsl:value-of select="FAILURES"/></td>
							<td><xsl:value-of select="ERRORS"/></td>
							<td><xsl:value-of select="TIMETAKEN"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</xsl:for-each>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
