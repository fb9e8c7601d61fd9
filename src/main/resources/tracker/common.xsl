<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared parts of the report pages: the page frame with its links, and the table of projects
     and snapshots. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template name="links">
    <p>
      <a href="summary.html">Summary</a> |
      <a href="arch.html">Architecture</a> |
      <a href="matrix.html">Matrix</a> |
      <a href="sdiffs.html">Structure diffs</a> |
      <a href="actions.html">Actions</a> |
      <a href="complexity.html">Complexity</a> |
      <a href="build.html">Snapshot report</a> |
      <a href="kaloi.html">Offenders</a>
      <xsl:if test="/*/@project">
        (project <b><xsl:value-of select="/*/@project"/></b>,
        snapshot <b><xsl:value-of select="/*/@snapshot"/></b>
        <xsl:if test="/*/@baseline">, baseline <b><xsl:value-of select="/*/@baseline"/></b></xsl:if>)
      </xsl:if>
    </p>
  </xsl:template>

  <xsl:template name="projects">
    <table border="1" cellpadding="3">
      <tr><th>Project</th><th>Snapshot</th><th>Date</th><th>Time</th><th>Classes</th><th>Status</th></tr>
      <xsl:for-each select="/*/project/snapshot">
        <tr>
          <td><a href="?project={../@name}"><xsl:value-of select="../@name"/></a></td>
          <td><a href="?project={../@name}&amp;snapshot={@label}"><xsl:value-of select="@label"/></a></td>
          <td><xsl:value-of select="date"/></td>
          <td><xsl:value-of select="time"/></td>
          <td><xsl:value-of select="@size"/></td>
          <td><xsl:value-of select="status"/></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- The table of the offenders given as rows, with their metrics. -->
  <xsl:template name="offenders">
    <xsl:param name="rows"/>
    <h2>Offenders</h2>
    <table border="1" cellpadding="3">
      <tr><th>Item</th><th>Type</th><th>XS</th><th>Baseline XS</th><th>Status</th><th>Metrics</th></tr>
      <xsl:for-each select="$rows">
        <tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@type"/></td><td><xsl:value-of select="@xs"/></td>
          <td><xsl:value-of select="@baseline-xs"/></td><td><xsl:value-of select="@status"/></td>
          <td><xsl:for-each select="metric"><xsl:value-of select="concat(@name, ' ', @value)"/>
            <xsl:if test="not(@value)"><xsl:value-of select="concat('(baseline ', @baseline-value, ')')"/></xsl:if><xsl:text> </xsl:text></xsl:for-each></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- Any other element is shown as a nested list of its name, attributes and text. -->
  <xsl:template match="*" mode="dump">
    <li>
      <b><xsl:value-of select="name()"/></b>
      <xsl:for-each select="@*"> <xsl:value-of select="concat(' ', name(), '=', .)"/></xsl:for-each>
      <xsl:if test="normalize-space(text())">: <xsl:value-of select="normalize-space(text())"/></xsl:if>
      <xsl:if test="*"><ul><xsl:apply-templates select="*" mode="dump"/></ul></xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
