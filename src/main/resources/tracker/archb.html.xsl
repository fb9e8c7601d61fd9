<?xml version="1.0" encoding="UTF-8"?>
<!-- The Architecture: got better page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <html>
      <head><title>Architecture: got better</title></head>
      <body>
        <h1>Architecture: got better</h1>
        <xsl:call-template name="links"/>
        <xsl:for-each select="/*/grid-set/*">
          <h2>Diagram <xsl:value-of select="@name"/></h2>
        </xsl:for-each>
        <xsl:if test="not(/*/grid-set)"><p>This project has no architecture diagrams.</p></xsl:if>
        <h2>Violations resolved or better since the baseline</h2>
        <xsl:if test="not(/*/baseline)"><p>There is no baseline to compare with.</p></xsl:if>
        <xsl:for-each select="/*/baseline//diagram">
          <h3><xsl:value-of select="@name"/></h3>
          <table border="1" cellpadding="3">
            <tr><th>Source</th><th>Target</th><th>Weight</th><th>Baseline weight</th></tr>
            <xsl:for-each select="violated-rule">
              <xsl:variable name="now" select="/*/violations//diagram[@name = current()/../@name]/violated-rule[@source_disp = current()/@source_disp and @target_disp = current()/@target_disp]"/>
              <xsl:if test="not($now) or number($now/@num-violations-weighted) &lt; number(@num-violations-weighted)">
                <tr><td><xsl:value-of select="@source_disp"/></td><td><xsl:value-of select="@target_disp"/></td>
                  <td><xsl:value-of select="$now/@num-violations-weighted"/><xsl:if test="not($now)">resolved</xsl:if></td>
                  <td><xsl:value-of select="@num-violations-weighted"/></td></tr>
              </xsl:if>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
