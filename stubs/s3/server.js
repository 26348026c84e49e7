// Stand-in for Amazon S3 (and the S3 adapter of a Snowball appliance): the npm package s3rver, plus what the
// agent's AWS SDK client sends that s3rver does not serve:
// - GET /<bucket>?acl (doesBucketExistV2): the owner's full control when the bucket exists, else NoSuchBucket;
// - bodies in the aws-chunked encoding (uploads over http): the chunk framing is taken off before s3rver stores them.
// Usage: node stubs/s3/server.js <data folder> <address> <port>
'use strict';
const S3rver = require('s3rver');
const { Transform } = require('stream');

// Undoes "<hex size>;chunk-signature=...\r\n<data>\r\n" framing up to the 0-size chunk.
function awsChunkedDecoder() {
  let buf = Buffer.alloc(0);
  let remaining = 0;
  let state = 'size';
  return new Transform({
    transform(chunk, encoding, done) {
      buf = Buffer.concat([buf, chunk]);
      for (;;) {
        if (state === 'size') {
          const eol = buf.indexOf('\r\n');
          if (eol < 0) break;
          remaining = parseInt(buf.subarray(0, eol).toString('latin1').split(';')[0], 16);
          buf = buf.subarray(eol + 2);
          state = remaining === 0 ? 'end' : 'data';
        } else if (state === 'data') {
          if (!buf.length) break;
          const n = Math.min(remaining, buf.length);
          this.push(buf.subarray(0, n));
          buf = buf.subarray(n);
          remaining -= n;
          if (remaining === 0) state = 'crlf';
        } else if (state === 'crlf') {
          if (buf.length < 2) break;
          buf = buf.subarray(2);
          state = 'size';
        } else {
          buf = Buffer.alloc(0);
          break;
        }
      }
      done();
    },
  });
}

const [directory, address, port] = process.argv.slice(2);
if (!directory || !address || !port) {
  console.error('usage: server.js <data folder> <address> <port>');
  process.exit(2);
}
const s3 = new S3rver({ directory, address, port: Number(port), silent: true });
s3.middleware.unshift(async (ctx, next) => {
  if (String(ctx.get('x-amz-content-sha256')).startsWith('STREAMING-')) {
    const headers = ctx.req.headers;
    headers['content-length'] = headers['x-amz-decoded-content-length'];
    const encoding = (headers['content-encoding'] || '').split(',').filter(e => e.trim() && e.trim() !== 'aws-chunked');
    if (encoding.length) headers['content-encoding'] = encoding.join(','); else delete headers['content-encoding'];
    const pipe = ctx.req.pipe.bind(ctx.req);
    ctx.req.pipe = (destination, options) => pipe(awsChunkedDecoder()).pipe(destination, options);
    return next();
  }
  const bucket = ctx.path.split('/')[1];
  if (ctx.method !== 'GET' || !('acl' in ctx.query) || !bucket || ctx.path.split('/').filter(Boolean).length !== 1) {
    return next();
  }
  ctx.type = 'application/xml';
  const owner = '<Owner><ID>123456789000</ID><DisplayName>S3rver</DisplayName></Owner>';
  if (await s3.store.getBucket(bucket)) {
    ctx.body = '<?xml version="1.0" encoding="UTF-8"?><AccessControlPolicy>' + owner +
      '<AccessControlList><Grant><Grantee xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="CanonicalUser">' +
      '<ID>123456789000</ID><DisplayName>S3rver</DisplayName></Grantee><Permission>FULL_CONTROL</Permission></Grant>' +
      '</AccessControlList></AccessControlPolicy>';
  } else {
    ctx.status = 404;
    ctx.body = '<?xml version="1.0" encoding="UTF-8"?><Error><Code>NoSuchBucket</Code>' +
      '<Message>The specified bucket does not exist</Message><BucketName>' + bucket + '</BucketName></Error>';
  }
});
s3.run(err => { if (err) { console.error(err); process.exit(1); } });
