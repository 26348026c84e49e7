// Stand-in for a Snowball appliance (a device, not rebuilt here). It listens where a task's snowball
// "endpointUrl" points. The agent's status request ("HEAD /" with a chunked <Status> XML answer, read by
// SnowballTools.getSnowballStatusXML) is answered here; every other connection is passed through to the
// S3 stand-in (s3rver), which plays the appliance's S3 adapter.
// Usage: node stubs/snowball/server.js --port 9100 --upstream http://127.0.0.1:9000 --data /tmp/s3rver
//        [--id SB-1] [--job-id JID-1] [--job-state WithCustomer]
'use strict';
const net = require('net');
const fs = require('fs');

const args = {};
for (let i = 2; i + 1 < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
if (!args.port || !args.upstream || !args.data) {
  console.error('usage: server.js --port P --upstream URL --data DIR [--id ID] [--job-id JOB] [--job-state STATE]');
  process.exit(2);
}
const upstream = new URL(args.upstream);

function statusXml() {
  const disk = fs.statfsSync(args.data);
  return '<?xml version="1.0" encoding="UTF-8"?><Status>' +
    `<snowballIp>${upstream.hostname}</snowballIp><snowballPort>${args.port}</snowballPort>` +
    `<snowballId>${args.id || 'snowball'}</snowballId>` +
    `<totalSpaceInBytes>${disk.blocks * disk.bsize}</totalSpaceInBytes>` +
    `<freeSpaceInBytes>${disk.bavail * disk.bsize}</freeSpaceInBytes>` +
    `<jobId>${args['job-id'] || ''}</jobId>` +
    `<snowballServerVersion>stand-in</snowballServerVersion><snowballServerBuild>stand-in</snowballServerBuild>` +
    `<snowballClientVersion>stand-in</snowballClientVersion><snowballRoundTripLatencyInMillis>0</snowballRoundTripLatencyInMillis>` +
    `<jobState>${args['job-state'] || 'WithCustomer'}</jobState></Status>`;
}

net.createServer(client => {
  client.once('data', first => {
    if (/^HEAD \/ HTTP\/1\.\d\r?\n/.test(first.toString('latin1'))) {
      const body = Buffer.from(statusXml(), 'utf8');
      client.end(Buffer.concat([
        Buffer.from('HTTP/1.1 200 OK\r\nContent-Type: application/xml\r\nTransfer-Encoding: chunked\r\n\r\n' +
          body.length.toString(16) + '\r\n'), body, Buffer.from('\r\n0\r\n\r\n')]));
      return;
    }
    const server = net.connect(Number(upstream.port), upstream.hostname, () => {
      server.write(first);
      client.pipe(server).pipe(client);
    });
    server.on('error', () => client.destroy());
    client.on('error', () => server.destroy());
  });
}).listen(Number(args.port), upstream.hostname);
